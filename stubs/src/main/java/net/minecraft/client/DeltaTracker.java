// Stand-in of the host (Minecraft): how far the game is between two ticks when a frame is drawn.
package net.minecraft.client;

public interface DeltaTracker {
    /**
     * The part of a tick passed since the last one (where it stopped while paused); runsNormally asks to ignore a
     * freeze of the ticks, and the ticks of the stand-in never freeze.
     */
    float getGameTimeDeltaPartialTick(boolean runsNormally);

    /**
     * The tracker of the game's clock. The stand-in draws its frames right after a tick or at a set point between
     * two ticks, so the part of a tick is set, not measured; while paused it stays where it was.
     */
    class Timer implements DeltaTracker {
        private float partialTick;
        private float pausedPartialTick;
        private boolean paused;

        @Override
        public float getGameTimeDeltaPartialTick(boolean runsNormally) {
            return paused ? pausedPartialTick : partialTick;
        }

        public void setPartialTick(float partialTick) {
            this.partialTick = partialTick;
        }

        public void updatePauseState(boolean paused) {
            if (paused && !this.paused) {
                pausedPartialTick = partialTick;
            }
            this.paused = paused;
        }
    }
}
