// Stand-in for the maker's Query: any query on the product's tables.
package com.adventnet.ds.query;

public interface Query {
}
