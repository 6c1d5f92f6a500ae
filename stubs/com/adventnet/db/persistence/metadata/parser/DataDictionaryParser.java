// Stand-in for the maker's DataDictionaryParser. It reads a module's data dictionary in this plain
// form (home/conf/<Module>/data-dictionary.xml):
//
//   <data-dictionary name="Module">
//     <table name="T">
//       <column name="C" type="CHAR" size="100" nullable="false" default="x"/>   (size, nullable, default optional)
//       <primary-key name="T_PK" columns="C,D"/>
//       <foreign-key name="T_FK1" master="M" columns="C" master-columns="ID" on-delete="cascade"/>
//       <unique-key name="T_UK1" columns="D"/>
//       <index name="T_IDX1" columns="D"/>
//     </table>
//   </data-dictionary>
package com.adventnet.db.persistence.metadata.parser;

import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.DataDictionary;
import com.adventnet.db.persistence.metadata.ForeignKeyColumnDefinition;
import com.adventnet.db.persistence.metadata.ForeignKeyDefinition;
import com.adventnet.db.persistence.metadata.IndexDefinition;
import com.adventnet.db.persistence.metadata.MetaDataException;
import com.adventnet.db.persistence.metadata.PrimaryKeyDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.UniqueKeyDefinition;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class DataDictionaryParser {

  public static DataDictionary getDataDictionary(URL url) throws MetaDataException {
    try (InputStream in = url.openStream()) {
      Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
      DataDictionary dd = new DataDictionary(root.getAttribute("name"));
      for (Element table : children(root, "table")) {
        TableDefinition td = new TableDefinition();
        td.setTableName(table.getAttribute("name"));
        td.setModuleName(dd.getName());
        for (Element column : children(table, "column")) {
          ColumnDefinition cd = new ColumnDefinition();
          cd.setColumnName(column.getAttribute("name"));
          cd.setDataType(column.getAttribute("type"));
          if (column.hasAttribute("size")) {
            cd.setMaxLength(Integer.parseInt(column.getAttribute("size")));
          }
          cd.setNullable(!"false".equals(column.getAttribute("nullable")));
          if (column.hasAttribute("default")) {
            cd.setDefaultValue(column.getAttribute("default"));
          }
          td.addColumnDefinition(cd);
        }
        for (Element key : children(table, "primary-key")) {
          PrimaryKeyDefinition pk = new PrimaryKeyDefinition();
          pk.setName(key.getAttribute("name"));
          columns(key, "columns").forEach(pk::addColumnName);
          td.setPrimaryKey(pk);
        }
        for (Element key : children(table, "foreign-key")) {
          ForeignKeyDefinition fk = new ForeignKeyDefinition();
          fk.setName(key.getAttribute("name"));
          fk.setMasterTableName(key.getAttribute("master"));
          fk.setSlaveTableName(td.getTableName());
          fk.setConstraints("cascade".equalsIgnoreCase(key.getAttribute("on-delete")) ? 1 : 0);
          List<String> local = columns(key, "columns");
          List<String> master = columns(key, "master-columns");
          TableDefinition masterTable = dd.getTableDefinitionByName(fk.getMasterTableName());
          for (int i = 0; i < local.size(); i++) {
            ForeignKeyColumnDefinition fkc = new ForeignKeyColumnDefinition();
            fkc.setLocalColumnDefinition(td.getColumnDefinitionByName(local.get(i)));
            ColumnDefinition ref = masterTable != null ? masterTable.getColumnDefinitionByName(master.get(i)) : null;
            if (ref == null) {
              ref = new ColumnDefinition();
              ref.setColumnName(master.get(i));
            }
            fkc.setReferencedColumnDefinition(ref);
            fk.addForeignKeyColumns(fkc);
          }
          td.addForeignKey(fk);
        }
        for (Element key : children(table, "unique-key")) {
          UniqueKeyDefinition uk = new UniqueKeyDefinition();
          uk.setName(key.getAttribute("name"));
          columns(key, "columns").forEach(uk::addColumn);
          td.addUniqueKey(uk);
        }
        for (Element key : children(table, "index")) {
          IndexDefinition index = new IndexDefinition();
          index.setName(key.getAttribute("name"));
          columns(key, "columns").forEach(index::addColumn);
          td.addIndex(index);
        }
        dd.addTableDefinition(td);
      }
      return dd;
    } catch (Exception e) {
      throw new MetaDataException("Cannot read the data dictionary " + url, e);
    }
  }

  private static List<Element> children(Element parent, String tagName) {
    List<Element> list = new ArrayList<>();
    for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(tagName)) {
        list.add((Element) n);
      }
    }
    return list;
  }

  private static List<String> columns(Element key, String attribute) {
    List<String> list = new ArrayList<>();
    for (String name : key.getAttribute(attribute).split(",")) {
      list.add(name.trim());
    }
    return list;
  }
}
