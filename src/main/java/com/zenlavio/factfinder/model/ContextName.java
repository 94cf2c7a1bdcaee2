/*
 * Enumerates named context fields that serve as keys in name-tuple maps, and lays some of them
 * onto fixed CSV header columns. Each constant reports whether it is itself a header column and
 * which column index it belongs to. Fifteen constants are header columns, with indices 0 to 14.
 * Client-side and host-system fields borrow the index of their general counterpart without being
 * header columns, and the rest report InvalidCsvColumn. The static block checks this layout when
 * the enum first loads and publishes the header order as CsvColumns.
 */
package com.zenlavio.factfinder.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Named context fields; the first fifteen map to CSV header columns.
 */
public enum ContextName {
  Type {
      @Override
	public boolean isCsvHeaderColumn() {
        return true;
    }

    @Override
	public int getCsvColumnIndex() {
        return 0;
    }
  },
  Machine {
      @Override
	public boolean isCsvHeaderColumn() {
        return true;
    }

    @Override
	public int getCsvColumnIndex() {
        return 1;
    }
  },
  Container {
      @Override
	public boolean isCsvHeaderColumn() {
        return true;
    }

    @Override
	public int getCsvColumnIndex() {
        return 2;
    }
  },
  Process {
      @Override
	public boolean isCsvHeaderColumn() {
        return true;
    }

    @Override
	public int getCsvColumnIndex() {
        return 3;
    }
  },
  ProcessGroup {
      @Override
	public boolean isCsvHeaderColumn() {
        return true;
    }

    @Override
	public int getCsvColumnIndex() {
        return 4;
    }
  },
  Disk {
      @Override
	public boolean isCsvHeaderColumn() {
        return true;
    }

    @Override
	public int getCsvColumnIndex() {
        return 5;
    }
  },
  Ip {
      @Override
	public boolean isCsvHeaderColumn() {
        return true;
    }

    @Override
	public int getCsvColumnIndex() {
        return 6;
    }
  },
  Port {
      @Override
	public boolean isCsvHeaderColumn() {
        return true;
    }

    @Override
	public int getCsvColumnIndex() {
        return 7;
    }
  },
  Transport {
      @Override
	public boolean isCsvHeaderColumn() {
        return true;
    }

    @Override
	public int getCsvColumnIndex() {
        return 8;
    }
  },
  ServerMachine {
      @Override
	public boolean isCsvHeaderColumn() {
        return true;
    }

    @Override
	public int getCsvColumnIndex() {
        return 9;
    }
  },
  ServerContainer {
      @Override
	public boolean isCsvHeaderColumn() {
        return true;
    }

    @Override
	public int getCsvColumnIndex() {
        return 10;
    }
  },
  ServerProcess {
      @Override
	public boolean isCsvHeaderColumn() {
        return true;
    }

    @Override
	public int getCsvColumnIndex() {
        return 11;
    }
  },
  ServerProcessGroup {
      @Override
	public boolean isCsvHeaderColumn() {
        return true;
    }

    @Override
	public int getCsvColumnIndex() {
        return 12;
    }
  },
  Protocol {
      @Override
	public boolean isCsvHeaderColumn() {
        return true;
    }

    @Override
	public int getCsvColumnIndex() {
        return 13;
    }
  },
  RequestPattern {
      @Override
	public boolean isCsvHeaderColumn() {
        return true;
    }

    @Override
	public int getCsvColumnIndex() {
        return 14;
    }
  },
  /**
   * Follows the last header column but is excluded from the header, which keeps the header at
   * fifteen entries.
   */
  RequestPatternMatchingType {
      @Override
	public boolean isCsvHeaderColumn() {
        return false;
    }

    @Override
	public int getCsvColumnIndex() {
        return InvalidCsvColumn;
    }
  },
  /**
   * Not a header column, but it reports Machine's index 1, so its value belongs in the Machine
   * column.
   */
  HostSystem {
      @Override
	public boolean isCsvHeaderColumn() {
        return false;
    }

    @Override
	public int getCsvColumnIndex() {
        return Machine.getCsvColumnIndex();
    }
  },
  /**
   * Reports Machine's index 1, so client and plain machine values share that column.
   */
  ClientMachine {
      @Override
	public boolean isCsvHeaderColumn() {
        return false;
    }

    @Override
	public int getCsvColumnIndex() {
        return Machine.getCsvColumnIndex();
    }
  },
  /**
   * Shares column 2 with Container.
   */
  ClientContainer {
      @Override
	public boolean isCsvHeaderColumn() {
        return false;
    }

    @Override
	public int getCsvColumnIndex() {
        return Container.getCsvColumnIndex();
    }
  },
  /**
   * Shares column 3 with Process.
   */
  ClientProcess {
      @Override
	public boolean isCsvHeaderColumn() {
        return false;
    }

    @Override
	public int getCsvColumnIndex() {
        return Process.getCsvColumnIndex();
    }
  },
  /**
   * Shares column 4 with ProcessGroup.
   */
  ClientProcessGroup {
      @Override
	public boolean isCsvHeaderColumn() {
        return false;
    }

    @Override
	public int getCsvColumnIndex() {
        return ProcessGroup.getCsvColumnIndex();
    }
  },
  /**
   * The IPv4 list fields have no CSV column at all.
   */
  MachineIPv4s {
        @Override
        public boolean isCsvHeaderColumn() {
            return false;
        }

        @Override
        public int getCsvColumnIndex() {
        	return InvalidCsvColumn;
        }
  },
  ClientMachineIPv4s {
        @Override
        public boolean isCsvHeaderColumn() {
            return false;
        }

        @Override
        public int getCsvColumnIndex() {
            return InvalidCsvColumn;
        }
  },
  ServerMachineIPv4s {
        @Override
        public boolean isCsvHeaderColumn() {
            return false;
        }

        @Override
        public int getCsvColumnIndex() {
            return InvalidCsvColumn;
        }
  },
  AppName {
      @Override
	public boolean isCsvHeaderColumn() {
        return false;
    }

    @Override
	public int getCsvColumnIndex() {
        return InvalidCsvColumn;
    }
  },
  AppPolicy {
      @Override
	public boolean isCsvHeaderColumn() {
        return false;
    }

    @Override
	public int getCsvColumnIndex() {
        return InvalidCsvColumn;
    }
  },
  MeasurementCategory {
      @Override
	public boolean isCsvHeaderColumn() {
        return false;
    }

    @Override
	public int getCsvColumnIndex() {
        return InvalidCsvColumn;
    }
  },
  TxGroupName {
      @Override
	public boolean isCsvHeaderColumn() {
        return false;
    }

    @Override
	public int getCsvColumnIndex() {
        return InvalidCsvColumn;
    }
  },
  TxGroupId {
      @Override
	public boolean isCsvHeaderColumn() {
        return false;
    }

    @Override
	public int getCsvColumnIndex() {
        return InvalidCsvColumn;
    }
  },
  AlertId {
      @Override
	public boolean isCsvHeaderColumn() {
        return false;
    }

    @Override
	public int getCsvColumnIndex() {
        return InvalidCsvColumn;
    }
  };
    
  /**
   * Returned only by constants that are not header columns, so the static block never uses it as a
   * list index.
   */
  public static final int InvalidCsvColumn = -1;
  
  /**
   * Must equal the number of constants whose isCsvHeaderColumn is true; the static block enforces
   * this.
   */
  public static final int NumCsvColumns = 15;
  /**
   * Header constants ordered by column index; for example, get(7) is Port. The list cannot be
   * modified.
   */
  public static final List<ContextName> CsvColumns;
  
  // Builds the CSV column list, checking that every column index is used exactly once.
  static {
      List<ContextName> tempList = new ArrayList<ContextName>();
      // Pre-filled with nulls so each column can be set by index and a second claimant to the same
      // index can be detected.
      tempList.addAll(Collections.nCopies(NumCsvColumns, (ContextName)null));
      int numNonNull = 0;
      for (final ContextName name : values()){
          if (name.isCsvHeaderColumn()){
              final int column = name.getCsvColumnIndex();
              // Two header constants with the same index throw IllegalStateException, and an index
              // of 15 or more fails inside get. Because this runs in static initialisation, either
              // failure surfaces as ExceptionInInitializerError on first use of the enum.
              if (tempList.get(column) != null){
                  throw new IllegalStateException("Unexpected non-null entry for getCsvColumnNames() " + column);
              }
              tempList.set(column, name);
              numNonNull++;
          }
      }
      // Catches gaps: with no duplicates, having fewer than fifteen header constants leaves a null
      // slot and fails here.
      if (numNonNull != NumCsvColumns){
          throw new IllegalStateException("Unexpected size for getCsvColumnNames() " + numNonNull);
      }
      CsvColumns = Collections.unmodifiableList(tempList);
  }
  
  public abstract boolean isCsvHeaderColumn();
  
  public abstract int getCsvColumnIndex();
  
  /**
   * toString is not overridden, so this is the constant name, such as "ServerProcess".
   */
  public String getCsvColumnName(){
      return toString();
  }

  /**
   * Name of this field when used as an alert source.
   */
  public String getAlertSourceName(){
      // Prefixes the constant name, so Port gives "SourcePort". intern returns the pooled
      // canonical instance of that string.
      return ("Source" + toString()).intern();
  }
}
