/*
 * Seat entity that holds a rider on a decoration block. The block-and-offset constructor places it
 * and records the source block. Each tick it keeps itself in place and, off the client side,
 * removes itself once it has no passengers or its source block is air. Riders sit SIT_OFFSET below
 * it, and on dismount they go to the first free spot around the source block.
 */
package com.lanvorio.decocraft.common.entities;

import com.lanvorio.decocraft.common.ModuleEntities;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2945;

public class DecoSeatEntity extends class_1297 {
	/**
	 * the block this seat belongs to; the seat is removed once that block is air
	 */
	private class_2338 source;
	
	/**
	 * How far below the seat entity the rider is placed
	 */
	private static final double SIT_OFFSET = 0.6D;

	public DecoSeatEntity(class_1299<DecoSeatEntity> entityTypeIn, class_1937 worldIn) {
		super(entityTypeIn, worldIn);
		this.field_5960 = true;
	}
    
    public DecoSeatEntity(class_1937 world) {
		super(ModuleEntities.SEAT, world);
		this.field_5960 = true;
	}
	/**
	 * The position is the block corner plus the offset, e.g. block (10, 64, 20) with offset (0.5,
	 * 0.4, 0.5) gives (10.5, 64.4, 20.5).
	 */
	public DecoSeatEntity(class_1937 world, class_2338 blockPos, class_243 offset) {
		this(world);
		this.source = blockPos;
		this.method_5814(blockPos.method_10263()+offset.field_1352, blockPos.method_10264()+offset.field_1351, blockPos.method_10260()+offset.field_1350);
	}

	/** The block this seat belongs to, or null before the seat knows it. */
	public class_2338 sourcePos() {
		return source;
	}

    public boolean method_5740() {
        return true;
    }
    
    @Override
	public void method_5773() {
		super.method_5773();
		// Seats built without a block get their source from the block they occupy.
		if(source == null) {
			source = this.method_24515();
		}
	    this.method_18799(class_243.field_1353);
	    this.method_5814(this.method_23317(), this.method_23318(), this.method_23321());
	    // An empty passenger list or an air source block triggers removal, after which the
	    // neighbours of the seat's position are updated with the block there.
	    if (!this.method_37908().field_9236 && (this.method_5685().isEmpty() || this.method_37908().method_8320(this.source).method_26215())) {
	        this.method_31472();
	        this.method_37908().method_8452(this.method_24515(), this.method_37908().method_8320(this.method_24515()).method_26204());
	    }
	}

	
	protected void method_5865(class_1297 passenger, class_1297.class_4738 callback) {
		if(this.method_5626(passenger)) {
			callback.accept(passenger, this.method_23317(), this.method_23318() - SIT_OFFSET, this.method_23321());
		}
	}

	@Override
    public class_243 method_24829(class_1309 passenger) {
        if (source == null) {
        	source = this.method_24515();
        }
        if(source != null) {
	        // The first four candidates are one block out on +X, -X, +Z and -Z at source height
	        // plus one, and the last is straight above; source (10, 64, 20) gives (11.5, 65, 20.5)
	        // first.
	        class_243[] offsets = new class_243[] {
	        	new class_243(source.method_10263()+1.5, source.method_10264()+1, source.method_10260()+0.5),
	        	new class_243(source.method_10263()-0.5, source.method_10264()+1, source.method_10260()+0.5),
	        	new class_243(source.method_10263()+0.5, source.method_10264()+1, source.method_10260()+1.5),
	        	new class_243(source.method_10263()+0.5, source.method_10264()+1, source.method_10260()-0.5),
	        	new class_243(source.method_10263()+0.5, source.method_10264()+1, source.method_10260()+0.5),
	        };
	        for (class_243 offset : offsets) {
	            // The passenger's box is shifted by candidate minus passenger position, and the
	            // first candidate whose shifted box passes the world check wins.
	            if (this.method_37908().method_8587(
	            		passenger, 
	            		passenger.method_5829().method_997(offset.method_1020(passenger.method_19538())))
	            ) {
	                return offset;
	            }
	        }
        }
        return super.method_24829(passenger);
    }

	public boolean method_6034() {
		return true;
	}
	
	protected void method_5693(class_2945.class_9222 builder) {

	}
	/**
	 * Nothing is read or written, so source is not saved; after loading it stays null until a tick
	 * refills it.
	 */
	protected void method_5749(class_2487 nbt) {

	}

	protected void method_5652(class_2487 nbt) {

	}
}
