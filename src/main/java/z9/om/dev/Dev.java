/*
 * A JPA base entity for devices that holds the name, the classification (enum names plus a
 * free-text subtype), the position under a physical parent, and the owning account and partition.
 * The parent link is the owning side of a two-way relation whose inverse side is physicalChildren;
 * the setters only assign fields and keep no other object in step.
 */
package z9.om.dev;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import z9.om.Account;
import z9.om.Partition;

/**
 * A device. Its kinds (controllers, sensors) share one table.
 */
@Entity
public abstract class Dev {

	@Id
	@GeneratedValue(strategy = GenerationType.IDENTITY)
	private Long id;

	private String name;

	/**
	 * Stored as the constant's name, so renaming a DevType constant leaves existing rows
	 * unreadable; ObjPropertyAuto.Dev also names this field for queries, so renaming the field
	 * breaks those queries.
	 */
	@Enumerated(EnumType.STRING)
	private DevType devType;

	private String devSubType;

	@Enumerated(EnumType.STRING)
	private DevPlatform devPlatform;

	@Enumerated(EnumType.STRING)
	private DevUse devUse;

	/** Where the device sits on its physical parent. */
	private Integer address;

	@ManyToOne
	private Dev physicalParent;

	/**
	 * This is the inverse side: adding to this list is not saved, and only setting a child's
	 * physicalParent changes the database.
	 */
	@OneToMany(mappedBy = "physicalParent")
	private List<Dev> physicalChildren = new ArrayList<>();

	@ManyToOne
	private Account account;

	@ManyToOne
	private Partition partition;

	public Long getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public DevType getDevType() {
		return devType;
	}

	public void setDevType(DevType devType) {
		this.devType = devType;
	}

	public String getDevSubType() {
		return devSubType;
	}

	public void setDevSubType(String devSubType) {
		this.devSubType = devSubType;
	}

	public DevPlatform getDevPlatform() {
		return devPlatform;
	}

	public void setDevPlatform(DevPlatform devPlatform) {
		this.devPlatform = devPlatform;
	}

	public DevUse getDevUse() {
		return devUse;
	}

	public void setDevUse(DevUse devUse) {
		this.devUse = devUse;
	}

	public Integer getAddress() {
		return address;
	}

	public void setAddress(Integer address) {
		this.address = address;
	}

	public Dev getPhysicalParent() {
		return physicalParent;
	}

	/**
	 * Does not add this device to the new parent's physicalChildren, so a parent that was loaded
	 * earlier keeps a stale list.
	 */
	public void setPhysicalParent(Dev physicalParent) {
		this.physicalParent = physicalParent;
	}

	/** The devices whose physical parent this is, as stored. */
	public List<Dev> getPhysicalChildren() {
		return physicalChildren;
	}

	public Account getAccount() {
		return account;
	}

	public void setAccount(Account account) {
		this.account = account;
	}

	public Partition getPartition() {
		return partition;
	}

	public void setPartition(Partition partition) {
		this.partition = partition;
	}
}
