/*
 * Enumerates the strategy kinds a configuration can name, each fixed at construction with a
 * default buy direction, a default sell direction and a high-band flag. parse turns configuration
 * text into a constant case-insensitively and, when the license type is SIGNAL, narrows the
 * accepted set. Unknown, blank or disallowed text becomes INCORRECT after a throttled
 * notification, so callers get a constant instead of an exception for bad names. Because parse
 * reads the license type and the selected config from ConfigApi on each call, its result depends
 * on that global state. The getters expose the per-constant defaults without changing them.
 */
package nl.allemex.pt.utils.types;

import java.util.Locale;

import nl.allemex.pt.models.LicenseType;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.utils.ConfigApi;
import nl.allemex.pt.utils.Constants;
import nl.allemex.pt.utils.DisplayThrottle;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public enum StrategyType {

    /**
     * The first argument is the default buy direction and the second the default sell direction;
     * only constants given a third argument of true report isHighBand as true.
     */
    GAIN(BuyDirection.DEFAULT, BuyDirection.UP),
    CHANGEPERCENTAGE(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    PROFITPERCENTAGE(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    FIXEDPRICE(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    LOWBB(BuyDirection.DOWN, BuyDirection.UP),
    HIGHBB(BuyDirection.UP, BuyDirection.DOWN, true),
    BBWIDTH(BuyDirection.DOWN, BuyDirection.UP),
    SMALINE(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    SMAGAIN(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    SMASPREAD(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    SMACROSS(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    EMALINE(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    EMAGAIN(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    EMASPREAD(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    EMACROSS(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    DEMALINE(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    DEMAGAIN(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    DEMASPREAD(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    DEMACROSS(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    HMALINE(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    HMAGAIN(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    HMASPREAD(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    HMACROSS(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    TEMALINE(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    TEMAGAIN(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    TEMASPREAD(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    TEMACROSS(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    WMALINE(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    WMAGAIN(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    WMASPREAD(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    WMACROSS(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    VWMALINE(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    VWMAGAIN(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    VWMASPREAD(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    VWMACROSS(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    SMMALINE(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    SMMAGAIN(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    SMMASPREAD(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    SMMACROSS(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    COMBIMAGAIN(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    COMBIMASPREAD(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    COMBIMACROSS(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    MVWAPPERCENTAGE(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    VWAPPERCENTAGE(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    ATRPERCENTAGE(BuyDirection.DOWN, BuyDirection.DEFAULT),
    LOWATRBAND(BuyDirection.DOWN, BuyDirection.UP),
    HIGHATRBAND(BuyDirection.DOWN, BuyDirection.UP, true),
    LOWKELTNERCHANNEL(BuyDirection.DOWN, BuyDirection.UP),
    HIGHKELTNERCHANNEL(BuyDirection.DOWN, BuyDirection.UP, true),
    RSI(BuyDirection.DOWN, BuyDirection.DEFAULT),
    STOCH(BuyDirection.DOWN, BuyDirection.DEFAULT),
    KDJ(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    CANDLE(BuyDirection.DOWN, BuyDirection.DEFAULT),
    MFI(BuyDirection.DOWN, BuyDirection.DEFAULT),
    ADX(BuyDirection.DOWN, BuyDirection.DEFAULT),
    STOCHRSIK(BuyDirection.DOWN, BuyDirection.DEFAULT),
    STOCHRSID(BuyDirection.DOWN, BuyDirection.DEFAULT),
    LASTDCABUY(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    LASTSELL(BuyDirection.DOWN, BuyDirection.DEFAULT),
    LASTPENDING(BuyDirection.DOWN, BuyDirection.DEFAULT),
    LIQPRICE(BuyDirection.DOWN, BuyDirection.DOWN),
    LINEARREGRESSION(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    RANGEFILTER(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    MACD(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    MACDPERCENTAGE(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    OBV(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    PDHIGH(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    PDCLOSE(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    PDOPEN(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    PDLOW(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    FUNDINGRATE(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    PARABOLICSAR(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    CCI(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    CIPHERTWISTER(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    DEMARKREVERSAL(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    PIVOTPOINT(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    FIBONACCIREVERSAL(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    STOCHRSICROSS(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    HOLDINGTIME(BuyDirection.UP, BuyDirection.DEFAULT),
    WAITXCANDLES(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    TIMEOFDAY(BuyDirection.UP, BuyDirection.UP),
    SIGNAL(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    FIXED(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    PENDING(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    PANICSELL(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    SELLBEFORESWITCH(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    UNKNOWN(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    NOTSPECIFIED(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    INCORRECT(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    DISABLED(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    CROSSOVER(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    CROSSUNDER(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    REVERSALGAIN(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    PTADXTREND(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    PT24HTREND(BuyDirection.DEFAULT, BuyDirection.DEFAULT),
    BTCDOMINANCE(BuyDirection.DOWN, BuyDirection.DEFAULT);

    private static final Logger log = LogManager.getLogger(StrategyType.class);

    private final BuyDirection defaultBuyDirection;
    private final BuyDirection defaultSellDirection;
    /**
     * True only for HIGHBB, HIGHATRBAND and HIGHKELTNERCHANNEL, the three constants built with the
     * three-argument constructor and true.
     */
    private final boolean highBand;

    /**
     * Delegates with false, so every constant listed with two arguments is not a high band.
     */
    StrategyType(final BuyDirection defaultBuyDirection, final BuyDirection defaultSellDirection) {
        this(defaultBuyDirection, defaultSellDirection, false);
    }

    /**
     * The flag marks the upper band of a band indicator (HIGHBB, HIGHATRBAND, HIGHKELTNERCHANNEL).
     */
    StrategyType(final BuyDirection defaultBuyDirection, final BuyDirection defaultSellDirection, final Boolean flag) {
        this.defaultBuyDirection = defaultBuyDirection;
        this.defaultSellDirection = defaultSellDirection;
        this.highBand = flag;
    }

    /**
     * configKey is used only to build the warning text. Example: under a non-SIGNAL license,
     * "lowbb" returns LOWBB; under a SIGNAL license the same text returns INCORRECT.
     */
    public static StrategyType parse(String configKey, String string) {
        try {
            // Upper-casing with Locale.ROOT makes matching case-insensitive under any default
            // locale; blank text, null text or an unknown name throws here and goes to the catch
            // block.
            StrategyType returnStrategyType = StrategyType.valueOf(string.toUpperCase(Locale.ROOT));
            // The license is checked after the name resolves, so a name that is valid but not
            // allowed takes this branch rather than the catch block.
            if (ConfigApi.getLicenseType().equals(LicenseType.SIGNAL)) {
                // Under a SIGNAL license only GAIN, DISABLED, SIGNAL, PROFITPERCENTAGE, PT24HTREND
                // and PTADXTREND pass; any other constant is rejected.
                if (!(returnStrategyType.equals(GAIN) || returnStrategyType.equals(DISABLED) || returnStrategyType.equals(StrategyType.SIGNAL) || returnStrategyType.equals(
                    PROFITPERCENTAGE) || returnStrategyType.equals(PT24HTREND) || returnStrategyType.equals(PTADXTREND))) {
                    if (DisplayThrottle.tryNotifyLogged("INVALIDENUM", Constants.getInvalidStrategySignalLicense(), 5, log)) {
                        EvmeRoService.addNotification(Constants.getInvalidStrategySignalLicense());
                    }
                    // The rejection returns INCORRECT whether or not the throttle let the
                    // notification through.
                    return INCORRECT;
                } else {
                    return returnStrategyType;
                }
            } else {
                return returnStrategyType;
            }
        } catch (Exception e) {

            // The catch takes any exception from the try block, not only an unknown name; null and
            // whitespace-only text count as blank. Example: " " gives "cannot be blank", while
            // "foo" gives "foo is not valid".
            String value = StringUtils.isBlank(string) ? "cannot be blank" : string + " is not valid";
            // With configKey "buy" and text "foo", the message reads "<selected config> - buy
            // strategy foo is not valid, using INCORRECT instead".
            String enumNotification = String.format(Locale.US, "%s - %s strategy %s, using INCORRECT instead", ConfigApi.getSelectedConfig(), configKey, value);
            // Uses the same "INVALIDENUM" key and count as CandleType.parse, so both parsers go
            // through one shared throttle entry.
            if (DisplayThrottle.tryNotifyLogged("INVALIDENUM", enumNotification, 5, log)) {
                EvmeRoService.addNotification(enumNotification);
            }
            return INCORRECT;
        }
    }

    public BuyDirection getDefaultBuyDirection() {
        return defaultBuyDirection;
    }

    public BuyDirection getDefaultSellDirection() {
        return defaultSellDirection;
    }

    /**
     * Reflects the flag fixed at construction; it never changes for a constant.
     */
    public boolean isHighBand() {
        return highBand;
    }
}
