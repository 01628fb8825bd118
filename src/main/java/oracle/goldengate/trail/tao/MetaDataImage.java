/*
 * Holds one table's metadata from a trail record: the table's name parts, its ordered columns, its
 * primary-key names and its named unique keys. Columns come in one at a time through addColumn, or
 * all at once through setColumns, and both keep a list and a by-name map in step. The key lookups
 * and toString combine each column's own flags with the key collections. Every collection stays
 * null until first use, so the list getters return null rather than an empty list.
 */
package oracle.goldengate.trail.tao;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class MetaDataImage extends TrailObject {

	private String _catalogName = null;
	private String _schemaName = null;
	private String _tableName = null;
	
	/**
	 * Set by the single-string constructor in place of the three name parts; this class keeps it
	 * as given and does not fill the name parts from it.
	 */
	private String _unparsedTablePath = null;
	
	/**
	 * Stays null until the first addColumn or a non-null setColumns; with duplicate names the list
	 * keeps both columns while _columnsByName keeps the later one.
	 */
	private List _columns = null;
	
	private Map _columnsByName = null;
	
	/**
	 * Column names passed to addPrimaryKey, read by isPrimary; kept apart from each column's pk
	 * flag, which getPrimaryKeyCols reads instead.
	 */
	private List _primaryKeys = null;
	/**
	 * Maps key name to its UniqueKey; as a HashMap its iteration order, and so the order of the
	 * returned key names, is unspecified.
	 */
	private Map _uniqueKeys = null;	
	
	/**
	 * Column names of one named unique key, in the order added; a name added twice is stored
	 * twice.
	 */
	public class UniqueKey {
		public String name;
		public List columnNames =  new ArrayList();

		public void addColumnName(String name) {
			columnNames.add(name);
		}
	}
	
	public MetaDataImage(String catalogName, 
						 String schemaName,
						 String tableName) {
	 	super(null);
		_catalogName = catalogName;
		_schemaName = schemaName;
		_tableName = tableName;
	}
	
	public MetaDataImage(String unparsedTablePath) {
	 	super(null);
		_unparsedTablePath = unparsedTablePath;
	}

	public MetaDataImage() {
		super(null);
	}
	
	public MetaDataImage(byte[] byteRep) {
		super(byteRep);
	}
	
	protected byte[] getByteRep() {
		// Writing MetaDataImages isn't supported
		return null;
	}

    /**
     * The scale argument becomes the column's size and precision becomes its fraction, which then
     * drives numeric scaling in MetaDataImageColumn.
     */
    public MetaDataImageColumn addColumn(String name,int type, int scale, int precision, boolean pk, boolean nullable, boolean unique) {
    	MetaDataImageColumn newColumn = new MetaDataImageColumn(name, type, scale, precision, pk, nullable, unique);
    	addColumn(newColumn);
    	return newColumn;
    }

    public void addColumn(MetaDataImageColumn newColumn) {
    	if (_columns == null) {
    		_columns = new ArrayList();
    	}
    	_columns.add(newColumn);
    	if (_columnsByName == null) {
    		_columnsByName = new HashMap();
    	}
    	_columnsByName.put(newColumn.getName(), newColumn);
    }
    
    public void addPrimaryKey(String key)  {
    	if (_primaryKeys == null) {
    		_primaryKeys = new ArrayList();
    	}
    	_primaryKeys.add(key);
    }

    /**
     * Called once per column of a key, creating the key on first use: adding (UK1, A) and then
     * (UK1, B) leaves UK1 with columns A, B.
     */
    public void addUniqueKey(String keyName, String colName)  {
    	if (_uniqueKeys == null) {
    		_uniqueKeys = new HashMap();
    	}
    	UniqueKey key = (UniqueKey)_uniqueKeys.get(keyName);
    	if (key == null) {
    		key = new UniqueKey();
    		key.name = keyName;
    		_uniqueKeys.put(keyName, key);
    	}
    	key.addColumnName(colName);
    }

    public boolean isPrimary(String colName) {
    	boolean primary = false;
    	if (_primaryKeys != null) {
    		primary = _primaryKeys.contains(colName);
    	}
    	return primary;
    }
    
	/**
	 * With UK1 = A, B and UK2 = A, column A is unique through UK2, while B is not, because UK1 has
	 * two columns.
	 */
	public boolean isUnique(String colName) {
		boolean unique = false;
		
		if (_uniqueKeys != null) {
			// Only consider the column unique if it belongs to unique key
			// exclusively
			Iterator it = _uniqueKeys.entrySet().iterator();
			while (it.hasNext()) {
				UniqueKey key = (UniqueKey)(((Map.Entry)it.next()).getValue());
				if ((key.columnNames.size() == 1) &&
					(key.columnNames.contains(colName))) {
					unique = true;
				}
			}
		}
		return unique;
	}
	
	/**
	 * Returns the stored list itself, so changes made through it do not reach _columnsByName.
	 */
	public List getColumns() {
		return _columns;
	}

	/**
	 * Throws NullPointerException before any column exists, and IndexOutOfBoundsException for an
	 * index outside the list.
	 */
	public MetaDataImageColumn getColumn(int index) {
		return (MetaDataImageColumn)_columns.get(index);
	}
	
	/**
	 * Returns null for a name with no column, also before any column is added.
	 */
	public MetaDataImageColumn getColumn(String name) {
		if (_columnsByName == null) {
			return null;
		}
		return (MetaDataImageColumn)_columnsByName.get(name);
	}
	
	/**
	 * Filters on each column's own pk flag, in column order; returns null when no column is
	 * flagged.
	 */
	public List getPrimaryKeyCols() {
		List retList = null;
		if (_columns != null) {
			Iterator it = _columns.iterator();
			while (it.hasNext()) {
				MetaDataImageColumn mdic = (MetaDataImageColumn) it.next();
				if (mdic.isPk()) {
					if (retList == null) {
						retList = new ArrayList();
					}
					retList.add(mdic);
				}
		    }
		}
		return retList;
	}
	
	public List getUniqueKeyNames() {
		List retList = null;
		if (_uniqueKeys != null) {
			Iterator it = _uniqueKeys.keySet().iterator();
			while (it.hasNext()) {
				String keyName = (String)it.next();
				if (retList == null) {
					retList = new ArrayList();
				}
				retList.add(keyName);
			}
		}
		return retList;
	}
 	
	/**
	 * Unlike isUnique, this matches keys of any size: with UK1 = A, B, column B returns UK1.
	 */
	public List getUniqueKeyNames(String colName) {
		List retList = null;
		if (_uniqueKeys != null) {
			Iterator it = _uniqueKeys.entrySet().iterator();
			while (it.hasNext()) {
				Map.Entry entry = (Map.Entry)it.next();
				String keyName = (String)entry.getKey();
				UniqueKey ukey = (UniqueKey)entry.getValue();
				if (ukey.columnNames.contains(colName)) {
					if (retList == null) {
						retList = new ArrayList();
					}
					retList.add(keyName);
				}
			}
		}
		return retList;
	}

	/**
	 * Each name is resolved through getColumn, so a name with no registered column yields a null
	 * entry; an unknown key name returns null.
	 */
	public List getUniqueKeyColumns(String uniqueKeyName) {
		List retList = null;
		if (_uniqueKeys != null) {
			UniqueKey ukey = (UniqueKey)_uniqueKeys.get(uniqueKeyName);
			if (ukey != null) {
				Iterator it = ukey.columnNames.iterator();
				while (it.hasNext()) {
					String name = (String)it.next();
					if (retList == null) {
						retList = new ArrayList();
					}
					retList.add(getColumn(name));
				}
			}
		}
		return retList;
	}
	
	/**
	 * Keeps the passed list itself; passing null clears both the list and the map.
	 */
	public void setColumns(List _columns) {
		this._columns = _columns;
		// The by-name lookup is rebuilt from the new list.
		_columnsByName = null;
		if (_columns != null) {
			_columnsByName = new HashMap();
			Iterator it = _columns.iterator();
			while (it.hasNext()) {
				MetaDataImageColumn mdic = (MetaDataImageColumn) it.next();
				_columnsByName.put(mdic.getName(), mdic);
			}
		}
	}
	
	public String getCatalogName() {
		return _catalogName;
	}

	public void setCatalogName(String name) {
		_catalogName = name;
	}

	public String getSchemaName() {
		return _schemaName;
	}

	public void setSchemaName(String name) {
		_schemaName = name;
	}

	public String getTableName() {
		return _tableName;
	}

	public void setTableName(String name) {
		_tableName = name;
	}	
	
	public String getUnparsedTablePath() {
		return _unparsedTablePath;
	}

	public void setUnparsedTablePath(String tablePath) {
		_unparsedTablePath = tablePath;
	}	
	
	/**
	 * The UNIQUE list is printed only when the column's unique flag is set and getUniqueKeyNames
	 * finds keys naming it.
	 */
	public String toString() {
		String metaData = "MetaDataImage: "
				+ _unparsedTablePath + "\n"
				+ "  Catalog = " + _catalogName + "\n"
				+ "  Schema = " + _schemaName + "\n"
				+ "  Table = " + _tableName + "\n"
				+ "  Columns = {" + "\n";
		if (_columns != null) {
			Iterator it = _columns.iterator();
			while (it.hasNext()) {
				MetaDataImageColumn mdic = (MetaDataImageColumn) it.next();
				metaData += 
					"    " + mdic.getName() + "\t"
					+ mdic.getSQLTypeName() + "\t"
					+ mdic.getGGTypeName() + "\t"
					+ mdic.getSize() + "." + mdic.getFraction() + "\t";
				metaData += (mdic.isNullable() ? "NULLS OK" : "NOT NULL") + "\t";
				metaData += (mdic.isPk() ? "PK" : "  ") + "\t";
				if (mdic.isUnique()) {
					List keyNames = getUniqueKeyNames(mdic.getName());
					if (keyNames != null) {
						metaData += "UNIQUE (";
						boolean first = true;
						Iterator keys = keyNames.iterator();
						while (keys.hasNext()) {
							String keyName = (String)keys.next();
							if (!first) {
								metaData += ", ";
							}
							first = false;
							metaData += keyName;
						}
						metaData += ")\t";
					}
				}else {
				    metaData += "\t";
				}
				metaData += "\n";
			}
		}
		metaData += "}";
		return metaData;
	}
}
