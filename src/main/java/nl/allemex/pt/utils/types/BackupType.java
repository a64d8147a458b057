/*
 * Enumerates the kinds of backup: DCA, pairs, buy and sell processing, reserved.
 */
package nl.allemex.pt.utils.types;

public enum BackupType {
	DCABACKUP,
	PAIRSBACKUP,
	BUYPROCESSING,
	SELLPROCESSING,
	RESERVED

}
