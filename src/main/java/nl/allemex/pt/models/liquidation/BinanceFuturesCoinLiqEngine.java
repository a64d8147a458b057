/*
 * Estimates a liquidation price for the position of one currency pair and stores it, floored at
 * zero, on matching cached trade-history entries. calculateLiquidationPrice gathers positions of
 * the PAIRS and DCA categories. For the requested pair it derives the position value, a
 * maintenance amount and a maintenance margin rate, plus the maintenance margin and unrealized
 * profit of all other pairs. The rate comes from position-value brackets: fixed ones when the
 * active market is BTC, otherwise the seven static tier maps looked up by the active market
 * symbol. Cross-margin positions fold the account balance into the formula, while isolated ones
 * use only average price, leverage and the rate.
 */
package nl.allemex.pt.models.liquidation;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nl.allemex.pt.entities.CachedTradeHistoryEntity;
import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.utils.types.PairCategory;

class BinanceFuturesCoinLiqEngine extends LiqEngine {

    /**
     * Each tier map holds, per market symbol, the upper position-value bound of one margin-rate
     * bracket. For every symbol the bounds rise from tier 1 to tier 7, and
     * getMaintenanceMarginRate walks them in that order.
     */
    private static Map<String, Double> positionLimitTier1 = new HashMap<>();
    private static Map<String, Double> positionLimitTier2 = new HashMap<>();
    private static Map<String, Double> positionLimitTier3 = new HashMap<>();
    private static Map<String, Double> positionLimitTier4 = new HashMap<>();
    private static Map<String, Double> positionLimitTier5 = new HashMap<>();
    private static Map<String, Double> positionLimitTier6 = new HashMap<>();
    private static Map<String, Double> positionLimitTier7 = new HashMap<>();

    static {
        // Filled once at class load. Each row is one tier, with values in the fixed symbol order
        // of setMapValue, so ETH gets 1500.0 in tier 1 and 50000.0 in tier 7.
        setMapValue(positionLimitTier1, 1500.0, 500000.0, 10000.0, 4000.0, 50000.0, 5000000.0, 50000.0, 5000.0, 1000.0, 500000.0, 50000.0);
        setMapValue(positionLimitTier2, 3000.0, 1000000.0, 20000.0, 8000.0, 100000.0, 10000000.0, 100000.0, 10000.0, 2000.0, 1000000.0, 100000.0);
        setMapValue(positionLimitTier3, 5000.0, 2000000.0, 40000.0, 20000.0, 200000.0, 20000000.0, 200000.0, 20000.0, 4000.0, 2000000.0, 200000.0);
        setMapValue(positionLimitTier4, 10000.0, 4000000.0, 80000.0, 40000.0, 500000.0, 50000000.0, 500000.0, 50000.0, 10000.0, 5000000.0, 500000.0);
        setMapValue(positionLimitTier5, 20000.0, 8000000.0, 160000.0, 80000.0, 1000000.0, 100000000.0, 1000000.0, 100000.0, 20000.0, 10000000.0, 1000000.0);
        setMapValue(positionLimitTier6, 35000.0, 14000000.0, 280000.0, 120000.0, 1500000.0, 150000000.0, 1500000.0, 150000.0, 30000.0, 15000000.0, 1500000.0);
        setMapValue(positionLimitTier7, 50000.0, 20000000.0, 400000.0, 200000.0, 2000000.0, 200000000.0, 2000000.0, 200000.0, 40000.0, 20000000.0, 2000000.0);
    }
    /**
     * Writes the eleven arguments under their symbol keys. Parameter order is the only link
     * between a number in the static block and its symbol, so swapping two arguments moves a bound
     * to another market.
     */
    private static void setMapValue(Map<String, Double> mm,
                                    double eth, double ada, double link,
                                    double bnb, double dot, double trx,
                                    double eos, double ltc, double bch, double xrp, double etc) {
        mm.put("ETH", eth);
        mm.put("ADA", ada);
        mm.put("LINK", link);
        mm.put("BNB", bnb);
        mm.put("DOT", dot);
        mm.put("TRX", trx);
        mm.put("EOS", eos);
        mm.put("LTC", ltc);
        mm.put("BCH", bch);
        mm.put("XRP", xrp);
        mm.put("ETC", etc);
    }

    /**
     * Prices only positions whose pair equals currencyPair, ignoring case. Entries in
     * testModeTradeHistoryList are updated in place, and nothing is returned.
     */
    public static void calculateLiquidationPrice(String currencyPair, RepositoryService repositoryService, EvmeRoService evmeRoService, List<CachedTradeHistoryEntity> testModeTradeHistoryList) {
        // Get current assets
        Set<PositionEntity> positionEntities = repositoryService.getPositions(PairCategory.PAIRS);
        // DCA positions are added into the set returned for PAIRS, so the lookup and both
        // other-contract sums see both categories.
        positionEntities.addAll(repositoryService.getPositions(PairCategory.DCA));

        double balance = evmeRoService.getBalanceForActiveMarket();

        for (PositionEntity positionEntity : positionEntities) {
            if (!positionEntity.getCurrencyPair().equalsIgnoreCase(currencyPair)) {
                continue;
            }
            double qty = positionEntity.getTotalAmount();

            // In the cross-margin formula, the full balance of the active market stands in for
            // this position's margin.
            double isolatedMargin = balance;
            double maintenanceMarginOtherContracts = getMaintenanceMarginOtherContracts(evmeRoService, positionEntity.getCurrencyPair(), positionEntities);
            double unrealizedPnLOtherContracts = getUnrealizedPnLOtherContracts(positionEntity.getCurrencyPair(), positionEntities);
            // Position value is taken at the average entry price, not the mark price. It also
            // selects the rate and maintenance-amount brackets below.
            double positionValue = EvmeRoService.calculateValue(positionEntity.getCurrencyPair(), BigDecimal.valueOf(qty), BigDecimal.valueOf(positionEntity.getAvgPrice()), BigDecimal.ZERO, BigDecimal.ZERO, positionEntity.getConversionFactor()).doubleValue();
            double maintenanceAmount = getMaintenanceAmount(positionEntity.getCurrencyPair(), positionValue);

            double dir = EvmeRoService.isShorting() ? -1d : 1d;

            // Declared without a value and assigned once in each branch, which keeps it
            // effectively final so the lambdas below can capture it.
            double liqPrice;
            // The cross-margin price depends on the whole account: the balance, the other pairs'
            // maintenance margin and unrealized profit, and this position's value divided by
            // leverage.
            if (positionEntity.isCrossMargin()) {
                liqPrice = (isolatedMargin - maintenanceMarginOtherContracts + unrealizedPnLOtherContracts + maintenanceAmount - positionValue / positionEntity.getLeverage().doubleValue()) * (positionValue / positionEntity.getLeverage().doubleValue() * getMaintenanceMarginRate(positionValue));
                System.out.println("Liq Price: " + liqPrice);
            } else {
                // Isolated example: average 100, leverage 10 and rate 0.01 give 1000 / (11 - 0.1)
                // ≈ 91.74 for a long, and 1000 / (9 + 0.1) ≈ 109.89 when shorting.
                double leverage = positionEntity.getLeverage().doubleValue();
                double averageTimesLev = positionEntity.getAvgPrice() * leverage;

                if (EvmeRoService.isShorting()) {
                    liqPrice = averageTimesLev / (leverage - 1 + (getMaintenanceMarginRate(positionValue) * leverage));
                } else {
                    liqPrice = averageTimesLev / (leverage + 1 - (getMaintenanceMarginRate(positionValue) * leverage));
                }
            }

            // In test mode every history entry for the pair gets the price; otherwise only the
            // first match does. Negative results are stored as 0.
            if (EvmeRoService.isTestMode()) {
                testModeTradeHistoryList.stream()
                        .filter(e -> e.getCurrencyPair().equalsIgnoreCase(positionEntity.getCurrencyPair()))
                        .forEach(hEntity -> hEntity.setLiqPrice(Math.max(liqPrice, 0)));
            } else {
                testModeTradeHistoryList.stream()
                        .filter(e -> e.getCurrencyPair().equalsIgnoreCase(positionEntity.getCurrencyPair())).findFirst()
                        .ifPresent(hEntity -> hEntity.setLiqPrice(Math.max(liqPrice, 0)));
            }
        }
    }

    /**
     * Sums, over each position of another pair, quantity times mark price times a rate chosen from
     * that position's value at average price. Each such pair must have an entry in getTickers(),
     * or the chained get throws NullPointerException.
     */
    private static double getMaintenanceMarginOtherContracts(EvmeRoService evmeRoService, String currentPair, Set<PositionEntity> positionEntities) {
        double maintenanceMargin = 0d;
        for (PositionEntity entity : positionEntities) {
            if (entity.getCurrencyPair().equalsIgnoreCase(currentPair)) {
                continue;
            }

            double markPrice = evmeRoService.getTickers().get(entity.getCurrencyPair()).getMarkPrice().doubleValue();
            double launchQTY = entity.getTotalAmount();

            double positionValue = launchQTY * markPrice;
            maintenanceMargin += positionValue * getMaintenanceMarginRate(EvmeRoService.calculateValue(entity.getCurrencyPair(), BigDecimal.valueOf(launchQTY), BigDecimal.valueOf(entity.getAvgPrice()), BigDecimal.ZERO, BigDecimal.ZERO, entity.getConversionFactor()).doubleValue());
        }
        return maintenanceMargin;
    }

    /**
     * Walks the brackets from lowest to highest and returns the rate of the first bound the value
     * is below. With market BTC, a value of 120 gives 0.01. With market ETH, 2000 is not below
     * 1500 but is below 3000, so it also gives 0.01. A non-BTC market must be one of the eleven
     * tier-map keys, since a missing key makes get return null and unboxing it throws
     * NullPointerException.
     */
    private static double getMaintenanceMarginRate(double positionValue) {
        if (EvmeRoService.getActiveMarket().equals("BTC")) {
            if (positionValue < 50) {
                return 0.004d;
            } else if (positionValue < 100) {
                return 0.005d;
            } else if (positionValue < 150) {
                return 0.01d;
            } else if (positionValue < 250) {
                return 0.025d;
            } else if (positionValue < 500) {
                return 0.05d;
            } else if (positionValue < 1000) {
                return 0.1d;
            } else if (positionValue < 2000) {
                return 0.125d;
            } else if (positionValue < 5000) {
                return 0.15d;
            } else {
                return 0.25d;
            }
        }

        if (positionValue < positionLimitTier1.get(EvmeRoService.getActiveMarket())) {
            return 0.0065d;
        } else if (positionValue < positionLimitTier2.get(EvmeRoService.getActiveMarket())) {
            return 0.01d;
        } else if (positionValue < positionLimitTier3.get(EvmeRoService.getActiveMarket())) {
            return 0.025d;
        } else if (positionValue < positionLimitTier4.get(EvmeRoService.getActiveMarket())) {
            return 0.05d;
        } else if (positionValue < positionLimitTier5.get(EvmeRoService.getActiveMarket())) {
            return 0.1d;
        } else if (positionValue < positionLimitTier6.get(EvmeRoService.getActiveMarket())) {
            return 0.125d;
        } else if (positionValue < positionLimitTier7.get(EvmeRoService.getActiveMarket())) {
            return 0.15d;
        } else {
            return 0.25d;
        }
    }

    /**
     * Returns a flat amount chosen by value bracket, with its own bounds for BTCUSDT (pair
     * compared ignoring case) and a shared set for every other pair. A value of 300000 for BTCUSDT
     * gives 1300.0, and 60000 for any other pair gives 535.0.
     */
    private static double getMaintenanceAmount(String currencyPair, double positionValue) {
        if (currencyPair.equalsIgnoreCase("BTCUSDT")) {
            if (positionValue < 50000) {
                return 0.0d;
            } else if (positionValue < 250000) {
                return 50.0d;
            } else if (positionValue < 1000000) {
                return 1300.0d;
            } else if (positionValue < 5000000) {
                return 16300.0d;
            } else if (positionValue < 10000000) {
                return 141300.0d;
            } else if (positionValue < 20000000) {
                return 641300.0d;
            } else if (positionValue < 35000000) {
                return 1141300.0d;
            } else if (positionValue < 50000000) {
                return 2016300.0d;
            } else {
                return 7016300d;
            }
        }

        if (positionValue < 10000) {
            return 0.0d;
        } else if (positionValue < 50000) {
            return 35.0d;
        } else if (positionValue < 250000) {
            return 535.0d;
        } else if (positionValue < 1000000) {
            return 8035.0d;
        } else if (positionValue < 2000000) {
            return 58035.0d;
        } else if (positionValue < 5000000) {
            return 108035.0d;
        } else if (positionValue < 10000000) {
            return 233035.0d;
        } else {
            return 1233035.0d;
        }
    }

    /**
     * Adds current value minus total cost for each position of a different pair, leaving out the
     * current pair's own profit.
     */
    private static double getUnrealizedPnLOtherContracts(String currentPair, Set<PositionEntity> positionEntities) {
        double unrealizedPnL = 0d;
        for (PositionEntity entity : positionEntities) {
            if (entity.getCurrencyPair().equalsIgnoreCase(currentPair)) {
                continue;
            }

            unrealizedPnL += entity.getCurrentValue() - entity.getTotalCost();
        }
        return unrealizedPnL;
    }
}
