/*
 * Builds collision and pick shapes for a Blockbench model in four orientations. parse and
 * parsePick both look up the root_node locator once. For each orientation index they pass every
 * element that has faces through getHitBox. getHitBox converts the element's from and to corners
 * from pixels (sixteen per block) to blocks, then applies the element and parent-group rotations,
 * the scale, a half-block horizontal shift, the root offset and finally the orientation matrix
 * about the block centre. parse merges the results into one box per orientation, while parsePick
 * unions the separate element boxes.
 */
package com.lanvorio.decocraft.models.bbmodel;

import com.lanvorio.decocraft.models.libgdx.Matrix4;
import com.lanvorio.decocraft.models.libgdx.Quaternion;
import com.lanvorio.decocraft.models.libgdx.Vector3;

import java.util.Objects;

import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BBHitBox {

    /**
     * Orientation matrices indexed by dir 0 to 3, laid out column by column as applyTransform
     * reads them. Translation slots 12 to 14 are all zero here. The first matrix is the identity,
     * and the other three keep Y and only rewrite X and Z.
     */
    private static final Matrix4[] TRANSFORM =
        { new Matrix4( new float[] { 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1, 0, 0, 0, 0, 1 } ),
          new Matrix4( new float[] { -1, 0, 8.742278e-8f, 0, 0, 1, 0, 0, -8.742278e-8f, 0, -1, 0, 0, 0, 0, 1 } ),
          new Matrix4( new float[] { 5.9604645e-08f, 0, 0.99999994f, 0, 0, 1, 0, 0, -0.99999994f, 0, 5.9604645e-08f, 0, 0, 0, 0, 1 } ),
          new Matrix4( new float[] { 5.9604645e-08f, 0, -0.99999994f, 0, 0, 1, 0, 0, 0.99999994f, 0, 5.9604645e-08f, 0, 0, 0, 0, 1 } )
        };
    
    /**
     * Block centre about which the orientation matrices turn each corner.
     */
    private static final Vector3 HALF = new Vector3( 0.5f, 0.5f, 0.5f );

	public static VoxelShape[] parse( float scale, BBModel model ) {
		Vector3 rootNode = rootNode( model );
        VoxelShape[] shapeDir = new VoxelShape[ 4 ];
        for( int dir = 0; dir < 4; dir++ ) {
            // Starts inverted, with min at Double.MAX_VALUE and max at its negative, so the first
            // element's box replaces it. With no faced element it stays inverted and every size
            // overflows to negative infinity. The expansion below then gives a 0.0625 cube centred
            // on 0, since (MAX_VALUE + -MAX_VALUE) / 2 is 0.
            Double[] boundingBox = new Double[] { Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE };
            for( BBModelParts.ElementBase base : model.elements ) {
                // Only Element instances with faces count, so locators and faceless cubes add no
                // volume.
                if( !( base instanceof BBModelParts.Element element ) || element.faces == null ) continue;
                AABB bounds = getHitBox( element, rootNode, scale, TRANSFORM[ dir ] );
                boundingBox[ 0 ] = Math.min( bounds.minX, boundingBox[ 0 ] );
                boundingBox[ 1 ] = Math.min( bounds.minY, boundingBox[ 1 ] );
                boundingBox[ 2 ] = Math.min( bounds.minZ, boundingBox[ 2 ] );
                boundingBox[ 3 ] = Math.max( bounds.maxX, boundingBox[ 3 ] );
                boundingBox[ 4 ] = Math.max( bounds.maxY, boundingBox[ 4 ] );
                boundingBox[ 5 ] = Math.max( bounds.maxZ, boundingBox[ 5 ] );
            }
            
            // Ensure minimum hitbox dimensions (must be > 0)
            final double minSize = 0.0625; // 1 pixel in Minecraft units
            double sizeX = boundingBox[3] - boundingBox[0];
            double sizeY = boundingBox[4] - boundingBox[1];
            double sizeZ = boundingBox[5] - boundingBox[2];
            
            // If any dimension is too small, expand it symmetrically
            if( sizeX < minSize ) {
                double center = (boundingBox[0] + boundingBox[3]) / 2.0;
                boundingBox[0] = center - minSize / 2.0;
                boundingBox[3] = center + minSize / 2.0;
            }
            // Example: a flat plane with minY = maxY = 0.5 has center 0.5 and becomes 0.46875 to
            // 0.53125.
            if( sizeY < minSize ) {
                double center = (boundingBox[1] + boundingBox[4]) / 2.0;
                boundingBox[1] = center - minSize / 2.0;
                boundingBox[4] = center + minSize / 2.0;
            }
            if( sizeZ < minSize ) {
                double center = (boundingBox[2] + boundingBox[5]) / 2.0;
                boundingBox[2] = center - minSize / 2.0;
                boundingBox[5] = center + minSize / 2.0;
            }
            
            // One box spans every faced element of this orientation, so gaps between elements are
            // filled in.
            shapeDir[ dir ] = Shapes.box( boundingBox[ 0 ], boundingBox[ 1 ], boundingBox[ 2 ], boundingBox[ 3 ], boundingBox[ 4 ], boundingBox[ 5 ] );
        }
        return shapeDir;
	}

    /**
     * One shape per model orientation made of every faced element's own box, for picking the
     * model where it is, not its whole bounding box. Null when no element has faces.
     */
    public static VoxelShape[] parsePick( float scale, BBModel model ) {
        Vector3 rootNode = rootNode( model );
        VoxelShape[] shapeDir = new VoxelShape[ 4 ];
        for( int dir = 0; dir < 4; dir++ ) {
            // Starts empty and ors in each element's box, so gaps between elements stay open for
            // picking.
            VoxelShape shape = Shapes.empty();
            for( BBModelParts.ElementBase base : model.elements ) {
                if( !( base instanceof BBModelParts.Element element ) || element.faces == null ) continue;
                shape = Shapes.or( shape, Shapes.create( getHitBox( element, rootNode, scale, TRANSFORM[ dir ] ) ) );
            }
            // Every orientation sees the same elements, so an empty shape for dir 0 already makes
            // the whole result null.
            if( shape.isEmpty() ) return null;
            shapeDir[ dir ] = shape;
        }
        return shapeDir;
    }

    /**
     * The position of the locator named root_node (ignoring case), by which the model is
     * centred; a locator's position takes precedence over its from. Null when there is none.
     */
    private static Vector3 rootNode( BBModel model ) {
        // The loop does not stop at a match, so when several elements qualify the last one in the
        // list wins.
        Vector3 root = null;
        for( BBModelParts.ElementBase element : model.elements ) {
            if( !"root_node".equalsIgnoreCase( element.name ) ) continue;
            if( !Objects.equals( element.type, "locator" ) ) continue;
            if( element instanceof BBModelParts.Locator locator ) root = locator.position;
            else if( element instanceof BBModelParts.Element cube ) root = cube.position != null ? cube.position : cube.from;
        }
        return root;
    }

    private static AABB getHitBox( BBModelParts.Element element, Vector3 rootNode, float scale, Matrix4 transform ) {
        // Corners go from pixels to blocks before rotation; applyElementRotation also divides
        // origins by 16, so both use the same units.
        Vector3 from = new Vector3( element.from.x / 16, element.from.y / 16, element.from.z / 16 );
        Vector3 to = new Vector3( element.to.x / 16, element.to.y / 16, element.to.z / 16 );
        applyElementRotation( from, element );
        applyElementRotation( to, element );

        // Order matters here. Scaling comes before the half-block shift, so a model authored
        // around x = z = 0 stays centred on the block at any scale. The root offset comes after
        // scaling, so it moves the model by root_node / 16 whatever the scale. Example with scale
        // 1 and no root: x from -8 to 8 becomes -0.5 to 0.5, then 0 to 1.
        Matrix4 mat4 = new Matrix4();
        // Scale, move to the block center and offset by the root_node locator
        mat4.setToScaling( scale, scale, scale );
        applyTransform( from, mat4 );
        applyTransform( to, mat4 );
        mat4.setToTranslation( 0.5f, 0, 0.5f );
        applyTransform( from, mat4 );
        applyTransform( to, mat4 );
        if( rootNode != null ) {
            mat4.setToTranslation( -rootNode.x / 16, -rootNode.y / 16, -rootNode.z / 16 );
            applyTransform( from, mat4 );
            applyTransform( to, mat4 );
        }
        
        rotateVertexBy( from, HALF, transform );
        rotateVertexBy( to, HALF, transform );
        
        // Rotation can swap which corner is smaller on an axis, so each axis takes its own min and
        // max.
        return new AABB( Math.min( from.x, to.x ), Math.min( from.y, to.y ), Math.min( from.z, to.z ), Math.max( from.x, to.x ), Math.max( from.y, to.y ), Math.max( from.z, to.z ) );
    }

    /**
     * Multiplies pos as a point (w = 1) by the column-major matrix and writes the result back in
     * place; the bottom row is not read.
     */
    private static void applyTransform( Vector3 pos, Matrix4 trans ) {
        pos.set(
            trans.val[ 0 ] * pos.x + trans.val[ 4 ] * pos.y + trans.val[ 8 ] * pos.z + trans.val[ 12 ] * 1,
            trans.val[ 1 ] * pos.x + trans.val[ 5 ] * pos.y + trans.val[ 9 ] * pos.z + trans.val[ 13 ] * 1,
            trans.val[ 2 ] * pos.x + trans.val[ 6 ] * pos.y + trans.val[ 10 ] * pos.z + trans.val[ 14 ] * 1
        );
    }

    /**
     * Turns pos about origin by moving it to origin, applying mat4 and moving it back, changing
     * pos in place.
     */
    private static void rotateVertexBy( Vector3 pos, Vector3 origin, Matrix4 mat4 ) {
        //Offset the position by the origin
        Vector3 delta = new Vector3( pos.x - origin.x, pos.y - origin.y, pos.z - origin.z );
        
        //Rotate the position
        applyTransform( delta, mat4 );
        //Move the vector back relative to the origin
        pos.set( delta.x + origin.x, delta.y + origin.y, delta.z + origin.z );
    }

    /**
     * Applies the element's own rotation about its origin, then each enclosing group's rotation
     * about that group's origin, working outward until a group has no parent. At each level X, Y
     * and Z turns run in that order, and zero angles are skipped. The rotation and origin of the
     * element and of each group are dereferenced directly, so they must be set.
     */
    private static void applyElementRotation( Vector3 pos, BBModelParts.Element element ) {
        Vector3 origin = new Vector3( element.origin.x, element.origin.y, element.origin.z );
        Vector3 rotation = element.rotation;
        BBModelParts.OutlinerGroup parent = element.parent;
        Quaternion quaternion = new Quaternion();
        while( true ) {
            if( rotation.x != 0.0F ) {
                quaternion.set( Vector3.X, rotation.x );
                rotateVertexBy( pos, new Vector3( origin.x / 16, origin.y / 16, origin.z / 16 ), new Matrix4( quaternion ) );
            }
            if( rotation.y != 0.0F ) {
                quaternion.set( Vector3.Y, rotation.y );
                rotateVertexBy( pos, new Vector3( origin.x / 16, origin.y / 16, origin.z / 16 ), new Matrix4( quaternion ) );
            }
            if( rotation.z != 0.0F ) {
                quaternion.set( Vector3.Z, rotation.z );
                rotateVertexBy( pos, new Vector3( origin.x / 16, origin.y / 16, origin.z / 16 ), new Matrix4( quaternion ) );
            }
            if( parent == null ) break;
            else {
                origin = parent.origin;
                rotation = parent.rotation;
                parent = parent.parent;
            }
        }
    }
}
