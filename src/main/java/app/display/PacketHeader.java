/*
 * Immutable value for a packet header with five fields: magic, type, flags, reserved and
 * payloadSize. Two headers are equal only when all five fields match, and hashCode and toString
 * use the same fields.
 */
package app.display;

public final class PacketHeader {
    public final int magic;
    public final byte type;
    public final byte flags;
    public final short reserved;
    public final int payloadSize;

    public PacketHeader(int magic, byte type, byte flags, short reserved, int payloadSize) {
        this.magic = magic;
        this.type = type;
        this.flags = flags;
        this.reserved = reserved;
        this.payloadSize = payloadSize;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof PacketHeader)) {
            return false;
        }

        PacketHeader obj = (PacketHeader) other;
        if (this.magic != obj.magic) {
            return false;
        }
        if (this.type != obj.type) {
            return false;
        }
        if (this.flags != obj.flags) {
            return false;
        }
        if (this.reserved != obj.reserved) {
            return false;
        }
        return this.payloadSize == obj.payloadSize;
    }

    @Override
    public final int hashCode() {
        // Starts from magic and folds in each later field with multiplier 31, in declaration
        // order; magic 1, type 2 and the rest 0 give 1, 33, 1023, 31713, 983103.
        int result = this.magic;
        result = result * 31 + Byte.hashCode(this.type);
        result = result * 31 + Byte.hashCode(this.flags);
        result = result * 31 + Short.hashCode(this.reserved);
        result = result * 31 + Integer.hashCode(this.payloadSize);
        return result;
    }

    @Override
    public final String toString() {
        // Fields print as signed numbers, so a type byte of 0xFF shows as -1.
        return "PacketHeader(magic="
                + this.magic
                + ", type="
                + this.type
                + ", flags="
                + this.flags
                + ", reserved="
                + this.reserved
                + ", payloadSize="
                + this.payloadSize
                + ')';
    }
}
