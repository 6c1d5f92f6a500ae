// Stand-in for the maker's WritableDataObject: a DataObject built by the caller to be written.
package com.adventnet.persistence;

public class WritableDataObject extends DataObject {
}
