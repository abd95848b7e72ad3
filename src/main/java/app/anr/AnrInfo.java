/*
 * Carries the data for one ANR report: the stack source, the system message, an availability flag,
 * and the CPU share before and after, which AnrDetector stores as fractions. Values are set
 * through the nested Builder and copied into the public fields by build(). Fields left unset keep
 * the Java defaults of null, false and 0.0.
 */
package app.anr;

public class AnrInfo {
    public StackSource stacks;
    public String anrMessage;
    public boolean available;
    public double cpuRateBefore;
    public double cpuRateAfter;

    /**
     * Later setter calls on the same builder do not reach this instance, though the stack source
     * object is shared by reference.
     */
    public AnrInfo(Builder builder) {
        stacks = builder.stacks;
        anrMessage = builder.anrMessage;
        available = builder.available;
        cpuRateBefore = builder.cpuRateBefore;
        cpuRateAfter = builder.cpuRateAfter;
    }

    public StackSource getStacks() {
        return stacks;
    }

    public String getAnrMessage() {
        return anrMessage;
    }

    public boolean isAvailable() {
        return available;
    }

    public double getCpuRateBefore() {
        return cpuRateBefore;
    }

    public double getCpuRateAfter() {
        return cpuRateAfter;
    }

    @Override
    public String toString() {
        // The labels differ from the field names: stacks prints as allStackInfo and anrMessage
        // prints as ANRMessage.
        return "ANR{" +
                "allStackInfo=" + stacks +
                ", ANRMessage='" + anrMessage + '\'' +
                ", isAvailable=" + available +
                ", cpuRateBefore=" + cpuRateBefore +
                ", cpuRateAfter=" + cpuRateAfter +
                '}';
    }

    /**
     * Each setter returns the builder so that calls chain. build() can be called more than once
     * and gives a new AnrInfo each time.
     */
    public static final class Builder {

        public StackSource stacks;
        public String anrMessage;
        public boolean available;
        public double cpuRateBefore;
        public double cpuRateAfter;

        public Builder() {
        }

        public Builder setStacks(StackSource stacks) {
            this.stacks = stacks;
            return this;
        }

        public Builder setAnrMessage(String anrMessage) {
            this.anrMessage = anrMessage;
            return this;
        }

        public Builder setAvailable(boolean available) {
            this.available = available;
            return this;
        }

        public Builder setCpuRateBefore(double cpuRateBefore) {
            this.cpuRateBefore = cpuRateBefore;
            return this;
        }

        public Builder setCpuRateAfter(double cpuRateAfter) {
            this.cpuRateAfter = cpuRateAfter;
            return this;
        }

        public AnrInfo build() {
            return new AnrInfo(this);
        }
    }
}
