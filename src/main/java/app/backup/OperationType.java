/*
 * Tells a BackupListener callback whether it is reporting a backup or a restore.
 */
package app.backup;

public enum OperationType {
	BACKUP,
	RESTORE;
}
