/*
 * One creative tab group read from groups.json: the translation key of its title and the id of
 * the block or material whose item is its icon.
 */
package com.lanvorio.decocraft.common.groups;

public record DecocraftGroup(String label, String icon) {
}
