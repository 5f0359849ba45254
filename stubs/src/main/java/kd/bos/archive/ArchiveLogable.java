/*
 * Stand-in for the host platform's marker of archive plug-ins whose forms the archive log covers.
 * It has no members; the host only tests for it.
 */
package kd.bos.archive;

public interface ArchiveLogable {
}
