/*
 * A Blockbench model as read from a .bbmodel file, with the lookups BBModelLoader builds over it.
 */
package com.lanvorio.decocraft.models.bbmodel;

import com.lanvorio.decocraft.models.libgdx.Vector3;

import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class BBModel {
    public BBModelParts.Meta meta;
    public String name;
    public String geometry_name;
    public BBModelParts.VisibleBounds visible_box;
    public BBModelParts.Resolution resolution;
    public List< BBModelParts.ElementBase > elements;
    public List< BBModelParts.OutlinerNode > outliner;
    public List< BBModelParts.OutlinerGroup > groups;
    public List< BBModelParts.Texture > textures;
    public List< BBModelParts.Animation > animations;

    // Transient data
    public transient List< BufferedImage > textureImages; // Images for materials
    public transient Map< UUID, BBModelParts.ElementBase > uuidMap;  // UUID Map of elements contained in the model
    public transient List< BBModelParts.ElementBase > outlinerFlatList; // Flattened outliner groups and elements
    public transient Map< String, BBModelParts.Animation > animationPerName; // Animation lookup by name
    public transient Map< String, BBModelParts.Locator > locators; // Named locators
    public transient Map< String, BBModelParts.ParticleAnchor > particleAnchors; // Particle anchors by locator name
    public transient Map< String, BBModelParts.Locator > displaySlots; // Display-slot locator per group name
    public transient boolean textureSlots; // Faces name their texture slot
    public transient String[] slotNames; // Texture slot names, index-aligned with textures
    public transient long sourceHash; // Hash of the source files, 0 when unknown

    @Override
    public String toString() {
        return "<BBModel: " + this.name + ">";
    }

    /**
     * Only elements of type "locator" with a name are included. With duplicate names the last one
     * wins, and a null elements list gives an empty map.
     */
    public Map< String, Vector3 > getLocators() {
        Map< String, Vector3 > locators = new HashMap< String, Vector3 >();
        if( this.elements != null ) {
            for( BBModelParts.ElementBase element : this.elements ) {
                if( "locator".equals( element.type ) && element.name != null ) {
                    // Stores the element's own origin object, so changing a returned vector
                    // changes the model.
                    locators.put( element.name, element.origin );
                }
            }
        }
        return locators;
    }
}
