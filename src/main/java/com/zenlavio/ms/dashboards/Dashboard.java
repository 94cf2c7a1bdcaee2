package com.zenlavio.ms.dashboards;

import com.zenlavio.util.io.XstreamSerializable;
import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;

import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * A Dashboard is a named set of items. The type parameter {@code T} denotes
 * the kind of item that the Dashboard applies to. A
 * {@code Dashboard<ApplicationPolicy>} would contain entities
 * ({@code ApplicationPolicy}s) that describe Applications, and a
 * {@code Dashboard<ATxMetricFieldsFinder>} would apply to Transactions.
 * <p>
 * A Dashboard is immutable. Changes to the Dashboard need to be made through
 * the "copy" methods. For example, to add a {@code finder} to a Dashboard:
 * <pre>
 * {@code Dashboard<ATxMetricFieldsFinder>} d = ...
 * {@code Dashboard<ATxMetricFieldsFinder>} d2 = d.copyAdd(finder);
 * assert(d != d2);
 * </pre>
 * The new Dashboard has the same ID as the original, but a different set of
 * elements.
 */
public class Dashboard<T> implements XstreamSerializable,
		Comparable<Dashboard<T>> {
	@VisibleForTesting
	static final String UNTITLED_DASHBOARD = "?? ??";
	public static final long serialVersionUID = -8774995793220424360L;

	/**
	 * The ID stays the same across every copy method, so it names the dashboard across its
	 * versions.
	 */
	private final UUID id;
	private final String name;
	/**
	 * Not final because readResolve assigns an empty set when serialized data has none.
	 */
	private Set<T> elements;

	@VisibleForTesting
	Dashboard() {
		this(UUID.randomUUID(), UNTITLED_DASHBOARD, new HashSet<T>());
	}

	public Dashboard(UUID id, String name, @Nullable Collection<? extends T> collection) {
		Preconditions.checkNotNull(id);
		Preconditions.checkNotNull(name);
		this.id = id;
		this.name = name;
		// The collection is copied, so later changes by the caller never reach this dashboard. A
		// null collection gives an empty set.
		this.elements = (collection == null) ? new HashSet<T>() : new HashSet<T>(collection);
	}
	
	public Dashboard(String name) {
      this(UUID.randomUUID(), name, new HashSet<T>());
    }

	public Dashboard(String name, T element) {
		this(name);
		this.elements.add(element);
	}
	
	public Dashboard(UUID id, String name) {
      this(id, name, new HashSet<T>());
	}

	/** Copy constructor, keeping ID, name and elements */
	public Dashboard(Dashboard<T> copyFrom) {
		this(copyFrom.id, copyFrom.name, new HashSet<T>(copyFrom.elements));
	}
	
	/** @return This Dashboard's unique (and immutable) ID */
	public UUID getId() {
		return id;
	}

	/** @return This Dashboard's name */
	public String getName() {
		return name;
	}
	
	/** @return A copy of the set of elements that this Dashboard applies to */
	public Set<T> getElements() {
		// Only the set is copied, not the elements in it.
		return Sets.newHashSet(elements);
	}
	
	public Dashboard<T> copyRename(String newName) {
		// The constructor copies this.elements, so the two dashboards never share a set.
		return new Dashboard<T>(this.id, newName, this.elements);
	}
	
	public Dashboard<T> copyAdd(T thing) {
		// The receiver is left unchanged. The result has the same ID and name but a new set.
		Set<T> y = Sets.newHashSet(getElements());
		y.add(thing);
		return new Dashboard<T>(this.id, this.name, y);
		
	}

	public Dashboard<T> copyAddAll(Collection<? extends T> things) {
		Set<T> y = Sets.newHashSet(getElements());
		y.addAll(things);
		return new Dashboard<T>(this.id, this.name, y);
	}
	
	public Dashboard<T> copyRemove(T thing) {
		Set<T> y = Sets.newHashSet(getElements());
		y.remove(thing);
		return new Dashboard<T>(this.id, this.name, y);
	}
	
	public Dashboard<T> copyRemoveAll(Collection<? extends T> things) {
		Set<T> y = Sets.newHashSet(getElements());
		y.removeAll(things);
		return new Dashboard<T>(this.id, this.name, y);
	}
	
	public boolean contains(T item) {
		return elements.contains(item);
	}


	public boolean isEmpty() {
		return elements.isEmpty();
	}
	
	@Override
	public int hashCode() {
		// Name and elements are included, so two versions of one ID are unequal.
		// copyMapWithModifiedDashboard asserts on that.
		return Objects.hashCode(id, name, elements);
	}

	@Override
	public boolean equals(@Nullable Object o) {
		if(o instanceof Dashboard) {
			Dashboard<?> that = (Dashboard<?>) o;
			return ObjectUtils.equals(this.id, that.id) &&
					ObjectUtils.equals(this.name, that.name) &&
					ObjectUtils.equals(this.elements, that.elements);
		} else {
			return false;
		}
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	public String toDebugString() {
		return (new ToStringBuilder(this))
			.append("id", id)
			.append("name", name)
			.append(elements.toArray())
			.toString();
	}
	
	public String toSimpleDebugString() {
		return (new ToStringBuilder(this)).append("name", name).append("n", elements.size()).toString();
	}

	
	/** compare on name; if names are equal, compare on ID */
	@Override
	public int compareTo(Dashboard<T> that) {
		// For example, "A" sorts before "B" whatever their IDs. Same name and ID compare as 0 even
		// if the elements differ.
		int nameComparison = this.getName().compareTo(that.getName());
		if (nameComparison == 0) {
			return this.getId().compareTo(that.getId());
		}
		else
			return nameComparison;
	}
	
	/** restores an empty element set for data serialized without one */
	protected Object readResolve() throws ObjectStreamException {
		// elements is the only field defaulted here; id and name are left as read.
		if(elements == null) {
			elements = new HashSet<T>();
		}
		return this;
	}

	public boolean isUserDashboard() {
		return false;
	}
}
