/*
 * Mutable bean for one disk: id, type name, capacities, storage type and attribute, format status,
 * and picture and record percentages. Each is reached through a getter and setter that store
 * values unchanged. Numeric fields are boxed Integers, so each starts null, and unboxing an unset
 * one into an int throws NullPointerException.
 */
package com.welteren.gcd10000.core.model;

public class DiskStorage
{
    private Integer diskId;
    private String diskTypeName;
    /**
     * Capacities are stored as given; nothing checks that availableCapacity stays at or below
     * totalCapacity or that either is non-negative.
     */
    private Integer totalCapacity;
    private Integer availableCapacity;
    private String diskStorageType;
    private String diskStorageAttribute;
    private String DiskFormatStatus;
    /**
     * Percentages are stored as given, with no 0 to 100 range check and no rule linking the
     * picture and record shares.
     */
    private Integer pictureCapacityPercent;
    private Integer RecordCapacityPercent;


    public Integer getDiskId()
    {
        return diskId;
    }

    public void setDiskId( Integer diskID )
    {
        this.diskId = diskID;
    }

    public String getDiskTypeName()
    {
        return diskTypeName;
    }

    public void setDiskTypeName( String diskTypeName )
    {
        this.diskTypeName = diskTypeName;
    }

    public Integer getTotalCapacity()
    {
        return totalCapacity;
    }

    public void setTotalCapacity( Integer totalCapacity )
    {
        this.totalCapacity = totalCapacity;
    }

    public Integer getAvailableCapacity()
    {
        return availableCapacity;
    }

    public void setAvailableCapacity( Integer availableCapacity )
    {
        this.availableCapacity = availableCapacity;
    }

    public String getDiskStorageType() {
        return diskStorageType;
    }

    public void setDiskStorageType(String diskStorageType) {
        this.diskStorageType = diskStorageType;
    }

    public String getDiskStorageAttribute() {
        return diskStorageAttribute;
    }

    public void setDiskStorageAttribute(String diskStorageAttribute) {
        this.diskStorageAttribute = diskStorageAttribute;
    }

    public Integer getPictureCapacityPercent() {
        return pictureCapacityPercent;
    }

    public void setPictureCapacityPercent(Integer pictureCapacityPercent) {
        this.pictureCapacityPercent = pictureCapacityPercent;
    }

    public Integer getRecordCapacityPercent() {
        return RecordCapacityPercent;
    }

    public void setRecordCapacityPercent(Integer recordCapacityPercent) {
        // Assigns without this. because the field is capitalised RecordCapacityPercent and so
        // differs from the lowercase parameter; setDiskFormatStatus works the same way.
        RecordCapacityPercent = recordCapacityPercent;
    }

    public String getDiskFormatStatus() {
        return DiskFormatStatus;
    }

    public void setDiskFormatStatus(String diskFormatStatus) {
        DiskFormatStatus = diskFormatStatus;
    }
}
