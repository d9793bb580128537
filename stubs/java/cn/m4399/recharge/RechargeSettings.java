// Billing stand-in for the recharge library's settings (outside code, not rebuilt): holds what the SDK
// configures.
package cn.m4399.recharge;

public class RechargeSettings {

    private static RechargeSettings sCurrent;

    private final Builder mBuilder;

    private RechargeSettings(Builder builder) {
        mBuilder = builder;
    }

    static RechargeSettings current() {
        return sCurrent;
    }

    @Override
    public String toString() {
        return "RechargeSettings: [" + mBuilder.gameName + ", " + mBuilder.gameUnion + ", "
                + mBuilder.currencyName + ", " + mBuilder.currencyRate + ", " + mBuilder.orientation
                + ", " + mBuilder.debugEnabled + ", " + mBuilder.supportExcess + "]";
    }

    public static class Builder {
        boolean debugEnabled;
        String gameName;
        String gameUnion;
        int orientation;
        boolean supportExcess;
        String currencyName;
        int currencyRate;

        public Builder setDebugEnabled(boolean enabled) {
            debugEnabled = enabled;
            return this;
        }

        public Builder setGameName(String name) {
            gameName = name;
            return this;
        }

        public Builder setGameUnion(String union) {
            gameUnion = union;
            return this;
        }

        public Builder setOrientation(int value) {
            orientation = value;
            return this;
        }

        public Builder setSupportExcess(boolean enabled) {
            supportExcess = enabled;
            return this;
        }

        public Builder setGameCurrency(String name, int rate) {
            currencyName = name;
            currencyRate = rate;
            return this;
        }

        public RechargeSettings create() {
            sCurrent = new RechargeSettings(this);
            return sCurrent;
        }
    }
}
