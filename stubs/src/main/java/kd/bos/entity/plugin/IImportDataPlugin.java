/*
 * Stand-in for the platform (kd.bos): marks an import plug-in.
 */
package kd.bos.entity.plugin;

public interface IImportDataPlugin {
}
