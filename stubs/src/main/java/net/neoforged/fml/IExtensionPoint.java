// Stand-in of the host (NeoForge/FML): the kind of the extensions a mod registers on its container (such as its config screen factory).
package net.neoforged.fml;

public interface IExtensionPoint {
}
