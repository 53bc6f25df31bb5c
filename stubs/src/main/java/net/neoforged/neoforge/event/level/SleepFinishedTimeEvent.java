// Stand-in of the host (NeoForge): posted when every player of a server level has slept long enough, with
// the day time the night ends at; cancelling it keeps the night and the sleepers asleep.
package net.neoforged.neoforge.event.level;

import net.minecraft.server.level.ServerLevel;
import net.neoforged.bus.api.ICancellableEvent;

public class SleepFinishedTimeEvent extends LevelEvent implements ICancellableEvent {
    private long newTime;
    private final long minTime;

    public SleepFinishedTimeEvent(ServerLevel level, long newTime, long minTime) {
        super(level);
        this.newTime = newTime;
        this.minTime = minTime;
    }

    /** The day time the level moves to. */
    public long getNewTime() {
        return newTime;
    }

    /** Sets the day time the level moves to; refused (false) when it is before the current time. */
    public boolean setTimeAddition(long newTime) {
        if (newTime < minTime) {
            return false;
        }
        this.newTime = newTime;
        return true;
    }
}
