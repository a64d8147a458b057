/*
 * Computes a liquidation price for each open position on a given pair and stores it on that pair's
 * trade history entries. calculateLiquidationPrice gathers PAIRS and DCA positions and builds one
 * wallet amount from the market balance plus the cost of every position. For each matching
 * position it gets the position's value, maintenance rate and amount, and the maintenance margin
 * and unrealized PnL of the other positions. It then applies one formula for both margin modes.
 * Rate and amount lookups both read GlobalState.bracketsMap first and fall back to fixed ladders
 * when no bracket is loaded for the pair.
 */
package nl.allemex.pt.models.liquidation;

import com.evmero.data.dto.generic.BracketHolder;

import java.math.BigDecimal;
import java.util.List;
import java.util.Set;

import nl.allemex.pt.entities.CachedTradeHistoryEntity;
import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.NumberUtil;
import nl.allemex.pt.utils.types.PairCategory;

/**
 * Computes liquidation prices for Binance futures positions. Exchange brackets from GlobalState
 * are used when present, with fixed ladders as fallback.
 */
class BinanceFuturesLiqEngine extends LiqEngine {

    /**
     * Nothing is returned; the result lands in the passed history entries, so a position whose
     * pair has no entry in the list leaves no trace.
     */
    public static void calculateLiquidationPrice(String currencyPair, RepositoryService repositoryService, EvmeRoService evmeRoService, List<CachedTradeHistoryEntity> testModeTradeHistoryList) {
        // Get current assets
        Set<PositionEntity> positionEntities = repositoryService.getPositions(PairCategory.PAIRS);
        // DCA positions are added to the PAIRS set, so they can be priced and also count as other
        // contracts in every helper sum; one already in the set by its equals is counted once.
        positionEntities.addAll(repositoryService.getPositions(PairCategory.DCA));
        // The cost of all positions, this one included, is added to the market balance to form the
        // cross-margin wallet amount.
        double balance = evmeRoService.getBalanceForActiveMarket() + getCostContracts(positionEntities);

        for (PositionEntity positionEntity : positionEntities) {
            // The pair match ignores case, and the helpers use the same rule when skipping the
            // priced pair.
            if (!positionEntity.getCurrencyPair().equalsIgnoreCase(currencyPair)) {
                continue;
            }
            double qty = positionEntity.getTotalAmount();

            double maintenanceMarginOtherContracts = getMaintenanceMarginOtherContracts(evmeRoService, positionEntity.getCurrencyPair(), positionEntities);
            double unrealizedPnLOtherContracts = getUnrealizedPnLOtherContracts(positionEntity.getCurrencyPair(), positionEntities);
            // This value uses zero in the two BigDecimal slots where the cost helpers pass
            // leverage, and it selects the rate and amount tiers below.
            double positionValue = EvmeRoService.calculateValue(positionEntity.getCurrencyPair(), BigDecimal.valueOf(qty), BigDecimal.valueOf(positionEntity.getAvgPrice()), BigDecimal.ZERO, BigDecimal.ZERO, positionEntity.getConversionFactor()).doubleValue();

            double leverage = positionEntity.getLeverage().doubleValue();
            // The maintenance amount is added to the numerator, offsetting the step each higher
            // rate tier adds through qty times rate.
            double maintenanceAmount = getMaintenanceAmount(positionEntity.getCurrencyPair(), positionValue);

            // For example, ETHUSDT with value 30000 and no loaded bracket falls in the second
            // default tier, giving 0.01.
            double maintenanceMarginRate = getMaintenanceMarginRate(positionEntity.getCurrencyPair(), leverage, positionValue);
            // dir is 1 for long and -1 for short, and it flips the sign of both qty terms in the
            // formula below.
            double dir = EvmeRoService.isShorting() ? -1d : 1d;
            // Isolated margin: the margin is this position's initial margin alone, and other
            // contracts are ignored.
            if (!positionEntity.isCrossMargin()) {
                // For example, value 2000 at leverage 10 gives a margin of 200.
                balance = positionValue / leverage;
                maintenanceMarginOtherContracts = 0d;
                unrealizedPnLOtherContracts = 0d;
            }

            // The price is (margin − other maintenance + other PnL + maintenance amount −
            // dir·qty·entry) / (qty·rate − dir·qty). For example, an isolated long with qty 1,
            // entry 2000, value 2000 and leverage 10, with no bracket, gives (200 − 2000) /
            // (0.0065 − 1) ≈ 1811.78. The same short gives 2200 / 1.0065 ≈ 2185.79.
            double liqPrice = (balance - maintenanceMarginOtherContracts + unrealizedPnLOtherContracts + maintenanceAmount - (dir * qty * positionEntity.getAvgPrice())) / (qty * maintenanceMarginRate - (dir * qty));

            // A qty of 0 gives 0/0 above. The result passes through NumberUtil.finiteOrZero before
            // the clamp at 0.
            if (EvmeRoService.isTestMode()) {
                // In test mode every history entry of the pair is updated; otherwise only the
                // first match in list order.
                testModeTradeHistoryList.stream()
                        .filter(e -> e.getCurrencyPair().equalsIgnoreCase(positionEntity.getCurrencyPair()))
                        .forEach(hEntity -> hEntity.setLiqPrice(Math.max(NumberUtil.finiteOrZero(liqPrice), 0)));
            } else {
                testModeTradeHistoryList.stream()
                        .filter(e -> e.getCurrencyPair().equalsIgnoreCase(positionEntity.getCurrencyPair())).findFirst()
                        .ifPresent(hEntity -> hEntity.setLiqPrice(Math.max(NumberUtil.finiteOrZero(liqPrice), 0)));
            }
        }
    }

    /**
     * Only other cross-margin positions count. The rate is chosen from cost at average price and
     * then applied to qty × mark price. A missing ticker throws.
     */
    private static double getMaintenanceMarginOtherContracts(EvmeRoService evmeRoService, String currentPair, Set<PositionEntity> positionEntities) {
        double maintenanceMargin = 0d;
        for (PositionEntity entity : positionEntities) {
            // Isolated positions are skipped because their margin cannot be drawn on by this
            // position.
            if (entity.getCurrencyPair().equalsIgnoreCase(currentPair)
                    || !entity.isCrossMargin()) {
                continue;
            }

            // For example, qty 2 at mark 1500 with rate 0.0065 adds 19.5.
            double markPrice = evmeRoService.getTickers().get(entity.getCurrencyPair()).getMarkPrice().doubleValue();
            double launchQTY = entity.getTotalAmount();

            // This value only picks the rate tier; the margin itself uses the mark price above.
            double positionValue = EvmeRoService.calculateValue(entity.getCurrencyPair(), BigDecimal.valueOf(launchQTY), BigDecimal.valueOf(entity.getAvgPrice()), BigDecimal.ZERO, BigDecimal.ZERO, entity.getConversionFactor()).doubleValue();
            maintenanceMargin += launchQTY * markPrice * getMaintenanceMarginRate(entity.getCurrencyPair(), entity.getLeverage().doubleValue(), positionValue);
        }
        return maintenanceMargin;
    }

    private static double getMaintenanceMarginRate(String currencyPair, double leverage, double positionValue) {
        // A bracket from the exchange, if loaded for this pair, takes precedence over the fixed
        // ladders below.
        BracketHolder holder = GlobalState.bracketsMap.get(currencyPair);
        // A loaded bracket supplies the rate for every position value, so none of the ladders
        // below apply to that pair.
        if (holder != null) {
            return holder.getMaintenanceMarginRate(positionValue);
        }

        // Bounds are exclusive: a BTCUSDT value of exactly 50000 already gets 0.005.
        if (currencyPair.equalsIgnoreCase("BTCUSDT")) {
            if (positionValue < 50000) {
                return 0.004d;
            } else if (positionValue < 250000) {
                return 0.005d;
            } else if (positionValue < 1000000) {
                return 0.01d;
            } else if (positionValue < 5000000) {
                return 0.025d;
            } else if (positionValue < 10000000) {
                return 0.05d;
            } else if (positionValue < 20000000) {
                return 0.1d;
            } else if (positionValue < 35000000) {
                return 0.125d;
            } else if (positionValue < 50000000) {
                return 0.15d;
            } else {
                return 0.25d;
            }
        }

        // Every pair other than BTCUSDT without a bracket uses this ladder; a value of exactly
        // 10000 gets 0.01.
        if (positionValue < 10000) {
            return 0.0065d;
        } else if (positionValue < 50000) {
            return 0.01d;
        } else if (positionValue < 250000) {
            return 0.02d;
        } else if (positionValue < 1000000) {
            return 0.05d;
        } else if (positionValue < 2000000) {
            return 0.1d;
        } else if (positionValue < 5000000) {
            return 0.125d;
        } else if (positionValue < 10000000) {
            return 0.15d;
        } else {
            return 0.25d;
        }
    }

    private static double getMaintenanceAmount(String currencyPair, double positionValue) {
        // Same bracket-first rule as the rate lookup, with the fixed ladders as fallback.
        BracketHolder holder = GlobalState.bracketsMap.get(currencyPair);
        // Rate and amount read the same map entry, so a pair either uses the bracket for both or
        // the ladders for both.
        if (holder != null) {
            return holder.getMaintenanceAmount(positionValue);
        }

        // Each amount pairs with the BTCUSDT rate tier at the same bounds; for example, 300000
        // gives rate 0.01 and amount 1300.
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
        // For example, value 60000 gives amount 535, alongside rate 0.02 from the default rate
        // ladder.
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
     * Unlike the maintenance sum, this one counts isolated positions as well.
     */
    private static double getUnrealizedPnLOtherContracts(String currentPair, Set<PositionEntity> positionEntities) {
        double unrealizedPnL = 0d;
        for (PositionEntity entity : positionEntities) {
            if (entity.getCurrencyPair().equalsIgnoreCase(currentPair)) {
                continue;
            }

            // Cost here comes from the same call as getCostContracts, with leverage in the fifth
            // slot, so both helpers agree on each position's cost.
            unrealizedPnL += entity.getCurrentValue() - EvmeRoService.calculateValue(entity.getCurrencyPair(), BigDecimal.valueOf(entity.getTotalAmount()), BigDecimal.valueOf(entity.getAvgPrice()), BigDecimal.ZERO, entity.getLeverage(), entity.getConversionFactor()).doubleValue();
        }
        return unrealizedPnL;
    }

    /**
     * Sums cost over every position, the one being priced included.
     */
    private static double getCostContracts(Set<PositionEntity> positionEntities) {
        // The sum starts at 0, so an empty position set adds nothing to the balance.
        double costContracts = 0d;
        for (PositionEntity entity : positionEntities) {
            // Leverage goes into the fifth slot here, unlike the zero passed for the position
            // value used in tier selection.
            costContracts += EvmeRoService.calculateValue(entity.getCurrencyPair(), BigDecimal.valueOf(entity.getTotalAmount()), BigDecimal.valueOf(entity.getAvgPrice()), BigDecimal.ZERO, entity.getLeverage(), entity.getConversionFactor()).doubleValue();
        }
        return costContracts;
    }
}
