/*
 * Every getter but the last two returns a column name; getDeletedValue and getDirtyValue return
 * the values those two columns hold when a row is flagged deleted or dirty.
 */
package com.samsung.android.scloud.sync.model;

/**
 * A source whose rows this app reads directly: the names of the columns that sync works with,
 * and the values that mark a row deleted or dirty.
 */
public interface IInternalModel extends IModel {
    public String getLocalIdFieldName();
    public String getSyncKeyFieldName();
    public String getTimestampFieldName();
    public String getDeletedFieldName();
    public String getDirtyFieldName();
    public String getAccountTypeFieldName();
    public String getAccountNameFieldName();
    public String getDeletedValue();
    public String getDirtyValue();
}
