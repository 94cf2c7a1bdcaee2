/*
 * Provides four comparators over SnapshotMetadata, one per enum constant: by the time selection's
 * left time, by title, by notes and by view context string. Each places a null value before any
 * non-null one and treats two nulls as equal. The text comparisons ignore case.
 */
package com.zenlavio.factfinder.ui.snapshots;

import com.zenlavio.ms.snapshot.SnapshotMetadata;

import java.util.Comparator;

public enum SnapshotOrdering implements Comparator<SnapshotMetadata> {

	DateTime
	{
		@Override
		public int compare(SnapshotMetadata o1, SnapshotMetadata o2) {
			if (o1.timeSelection == null) {
				if (o2.timeSelection == null) {
					return 0;
				} else {
					return -1;
				}
			} else if (o2.timeSelection == null) {
				return 1;
			}
			
			// Boxing the left time lets Long.compareTo order the two values; 5 against 9 gives a
			// negative result.
			return (new Long(o1.timeSelection.getLeftTime())).compareTo(o2.timeSelection.getLeftTime());
		}
	},
	Label
	{
		@Override
		public int compare(SnapshotMetadata o1, SnapshotMetadata o2) {
			if (o1.title == null) {
				if (o2.title == null) {
					return 0;
				} else {
					return -1;
				}
			} else if (o2.title == null) {
				return 1;
			}
			
			return o1.title.compareToIgnoreCase(o2.title);
		}
	},
	Notes
	{
		@Override
		public int compare(SnapshotMetadata o1, SnapshotMetadata o2) {
			if (o1.notes == null) {
				if (o2.notes == null) {
					return 0;
				} else {
					return -1;
				}
			} else if (o2.notes == null) {
				return 1;
			}
			
			return o1.notes.compareToIgnoreCase(o2.notes);
		}
	},
	ViewContext
	{
		@Override
		public int compare(SnapshotMetadata o1, SnapshotMetadata o2) {
			// Each string is fetched once, so the null checks and the comparison see the same
			// values.
			String o1VC = o1.getViewContextString();
			String o2VC = o2.getViewContextString();
			
			if (o1VC == null) {
				if (o2VC == null) {
					return 0;
				} else {
					return -1;
				}
			} else if (o2VC == null) {
				return 1;
			}
			
			return o1VC.compareToIgnoreCase(o2VC);
		}
	};

}
