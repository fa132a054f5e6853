/*
 * Value object for a database column: its name, its SQL type string and whether it is nullable.
 * Equality uses all three fields, and the ordering compares them in the same sequence.
 */
package com.telrevia.heliokb.util.sync;

public class DBColumn implements Comparable<Object>  {
    private String name;
    private String type;
    private boolean nullable;

    /**
     * Columns built with this constructor default to nullable.
     */
    public DBColumn(String name, String type) {
        this.name = name;
        this.type = type;
        nullable = true;
    }
    
    public DBColumn(String name, String type, boolean nullable) {
        this.name = name;
        this.type = type;
        this.nullable = nullable;
    }
    
    /**
     * Compares by name, then type, then nullability; non-columns sort first.
     */
    @Override
    public int compareTo(Object object) {
        if (!(object instanceof DBColumn)) {
            return 1;
        }
        
        // The argument is compared against this, not the other way round, so names sort in
        // descending order. For example, this "a" against "b" gives a positive result. Name and
        // type must be non-null here and in equals, because both are dereferenced.
        int nameCompare = ((DBColumn) object).getName().compareTo(getName());
        int typeCompare = ((DBColumn) object).getType().compareTo(getType()); 
        int nullableCompare = new Boolean(((DBColumn) object).getNullable()).compareTo(getNullable());
        
        if (nameCompare == 0) {
            if (typeCompare == 0) {
                return nullableCompare;
            } else {
                return typeCompare;
            }
        } else {
            return nameCompare;
        }
    }
    
    public String getName() {
        return name;
    }
    
    public String getType() {
        return type;
    }
    
    public boolean getNullable() {
        return nullable;
    }
    
    @Override
    public String toString() {
        return name + " (" + type + ") " + (nullable ? "is" : "is not") + " nullable";
    }
    
    @Override
    public boolean equals(Object o) {
        if (!(o instanceof DBColumn)) {
            return false;
        }
        DBColumn that = (DBColumn) o;
        return this.getName().equals(that.getName()) && 
                 this.getType().equals(that.getType()) &&
                 this.getNullable() == that.getNullable();
    }
    
    @Override
    public int hashCode() {
        // Every instance hashes to 0, which keeps hashCode consistent with equals whatever the
        // field values are.
        return 0;
    }
    
    /**
     * Delegates to the Object overload, so a null argument fails the instanceof test and returns
     * false.
     */
    public boolean equals(DBColumn o) {
        return equals((Object) o);
    }
}
