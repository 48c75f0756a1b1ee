/*
 * Carries the per-teleport switches and charges as immutable public fields, filled through the
 * nested Builder. Any builder setter left uncalled keeps Java's default: false for each switch and
 * 0.0 for each charge. So a bare new Builder().build() turns everything off and charges nothing.
 */
package joni.wildrtp.api;

/**
 * Options of one teleport: which of feedback, cooldown, move timer and spawn point apply, and what
 * it costs.
 */
public final class TpOptions {

    public final boolean useFeedback;
    public final boolean useCooldown;
    public final boolean useMovetimer;
    public final boolean setSpawnpoint;
    public final double chargeTeleport;
    public final double chargeDistance;
    public final double chargeWorldChange;

    /**
     * The constructor copies the builder's current values. Setters called on the same builder
     * afterwards do not change options already built.
     */
    private TpOptions(Builder b) {
        this.useFeedback = b.useFeedback;
        this.useCooldown = b.useCooldown;
        this.useMovetimer = b.useMovetimer;
        this.setSpawnpoint = b.setSpawnpoint;
        this.chargeTeleport = b.chargeTeleport;
        this.chargeDistance = b.chargeDistance;
        this.chargeWorldChange = b.chargeWorldChange;
    }

    /**
     * Every setter returns the builder itself, so calls can be chained in any order. A later call
     * to the same setter overwrites an earlier one.
     */
    public static class Builder {
        private boolean useFeedback;
        private boolean useCooldown;
        private boolean useMovetimer;
        private boolean setSpawnpoint;
        private double chargeTeleport;
        private double chargeDistance;
        private double chargeWorldChange;

        public Builder useFeedback(boolean useFeedback) {
            this.useFeedback = useFeedback;
            return this;
        }

        public Builder useCooldown(boolean useCooldown) {
            this.useCooldown = useCooldown;
            return this;
        }

        public Builder useMovetimer(boolean useMovetimer) {
            this.useMovetimer = useMovetimer;
            return this;
        }

        public Builder setSpawnpoint(boolean setSpawnpoint) {
            this.setSpawnpoint = setSpawnpoint;
            return this;
        }

        public Builder chargeTeleport(double chargeTeleport) {
            this.chargeTeleport = chargeTeleport;
            return this;
        }

        public Builder chargeDistance(double chargeDistance) {
            this.chargeDistance = chargeDistance;
            return this;
        }

        public Builder chargeWorldChange(double chargeWorldChange) {
            this.chargeWorldChange = chargeWorldChange;
            return this;
        }

        /**
         * Each call returns a new TpOptions, so one builder can produce several option sets.
         */
        public TpOptions build() {
            return new TpOptions(this);
        }
    }
}
