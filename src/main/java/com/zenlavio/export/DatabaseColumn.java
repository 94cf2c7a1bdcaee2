package com.zenlavio.export;

/**
 * Describes one table column by its name and java.sql.Types code, and records whether it is
 * flagged as primary.
 */
public class DatabaseColumn {

    private final String name;
    private final int jdbcType;
    private final boolean primaryColumn;
    
    public DatabaseColumn(String name, int jdbcType, boolean primaryColumn) {
        super();
        this.name = name;
        this.jdbcType = jdbcType;
        this.primaryColumn = primaryColumn;
    }

    public String getName() {
        return name;
    }
    
    public int getType() {
        return jdbcType;
    }

    public boolean isPrimaryColumn() {
        return primaryColumn;
    }
    
    /**
     * If DatabaseUtils returns an empty type collection, next() throws NoSuchElementException.
     */
    public String getDbSpecificType(DatabaseUtils du) throws ExportException {
        // The utility method allows one jdbcType to map to several DB specific types;
        // the first one is used.
        return du.getDbSpecificTypes(jdbcType).iterator().next();
    }
}
