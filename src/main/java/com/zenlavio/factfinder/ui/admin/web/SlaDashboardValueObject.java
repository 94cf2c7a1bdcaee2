/*
 * A row object for the SLA dashboard table, keyed by the dashboard's UUID, with the string form
 * cached as id at construction. Equality and hashing use only id, so an object matches another
 * value object, a UUID or a String with the same id. Search and comparison cover the Name and Web
 * URL columns, and comparison ignores case.
 */
package com.zenlavio.factfinder.ui.admin.web;

import com.zenlavio.factfinder.ui.components.model.ColumnComparable;
import com.zenlavio.factfinder.ui.util.BlueSearchable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

/**
 * Value object, used in {@link SlaDashboardTable} and 
 * {@link CheckBoxTable}.  Represents a {@link SlaDashboard}.
 */
public class SlaDashboardValueObject implements BlueSearchable,
    ColumnComparable
{
  //
  // Member variables
  //
  public final UUID uuid;
  public final String id;
  public String name;
  public String webUrl;
  /**
   * Boolean.FALSE is unboxed, so the field starts as false.
   */
  public boolean publishToScom = Boolean.FALSE;
  /**
   * Stays null until updateDashboardTable in the adapter fills it with one object per dashboard
   * entry.
   */
  public SlaDashboardAppValueObject[] apps;


  //
  // Construction
  //
  public SlaDashboardValueObject(UUID uuid)
  {
      this.uuid = uuid;
      // The uuid must not be null, since toString() is called on it here.
      this.id = uuid.toString();
  }


  //
  // Overrides
  //
  @Override
  public Collection<String> getSearchStrings(int fieldIndex)
  {
    ArrayList<String> list = new ArrayList<>();

    switch(fieldIndex)
    {
      // Index -1 means all fields, so both name and URL are searched.
      case -1:
        list.add(this.name);
        list.add(this.webUrl);
        break;

      case SlaDashboardTable.NAME_COLUMN:
        list.add(this.name);
        break;

      case SlaDashboardTable.WEB_URL_COLUMN:
        list.add(this.webUrl);
        break;
    }

    return list;
  }


  @Override
  public int compareTo(Object rowObject,
                        int columnIndex)
  {
      // The assert runs only with assertions enabled; otherwise the cast below throws
      // ClassCastException for any other type.
      assert rowObject instanceof SlaDashboardValueObject;
    SlaDashboardValueObject rhs = (SlaDashboardValueObject)rowObject;
    int   result;

    switch (columnIndex)
    {
      case SlaDashboardTable.NAME_COLUMN:
        // The receiving row's name, or webUrl in the next case, must be non-null, because
        // compareToIgnoreCase is called on it directly.
        result = this.name.compareToIgnoreCase(rhs.name);
        break;

      case SlaDashboardTable.WEB_URL_COLUMN:
        result = this.webUrl.compareToIgnoreCase(rhs.webUrl);
        break;

      default:
        result = 0;
    }

    return result;
  }


  /**
   * Equal to another value object, a {@link UUID} or a String with the
   * same dashboard id.
   */
  @Override
  public boolean equals(Object o)
  {
    if (o instanceof SlaDashboardValueObject)
    {
      SlaDashboardValueObject other = (SlaDashboardValueObject)o;

      return this.id.equals(other.id);
    }

    if (o instanceof UUID)
    {
      return this.id.equals(((UUID)o).toString());
    }

    if(o instanceof String)
    {
      return this.id.equals((String)o);
    }

    return false;
  }

  @Override
  public int hashCode()
  {
    // Hashing the id alone keeps hashes equal for value objects that equals treats as the same
    // dashboard.
    return this.id.hashCode();
  }

  @Override
  public String toString()
  {
      return this.name;
  }

}
