/*
 * Computes liquidation prices on leverage exchanges and, in test mode, decides whether a position
 * has been liquidated. calculateLiquidationPrice does nothing unless the active exchange uses
 * leverage, and then hands work to the exchange-specific engine. isLiquidated compares the
 * ticker's mark price with the position's stored liquidation price. It records throttled hits per
 * currency pair in the shared GlobalState.liquidationMap, and reports liquidation once five recent
 * hits are stored. A cross-margin liquidation, or an earlier one, sets the shared
 * GlobalState.globalLiquidation flag, which the shown code never clears.
 */
package nl.allemex.pt.models.liquidation;

import com.evmero.data.dto.generic.Ticker;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import nl.allemex.pt.Application;
import nl.allemex.pt.bot.strategy.helper.StrategyRunnerHelper;
import nl.allemex.pt.entities.CachedTradeHistoryEntity;
import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.services.EvmeRoService;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.utils.DisplayThrottle;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.Util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LiqEngine {
    private static final Logger log = LogManager.getLogger(LiqEngine.class);

    public static void calculateLiquidationPrice(String currencyPair, RepositoryService repositoryService, EvmeRoService evmeRoService, List<CachedTradeHistoryEntity> testModeTradeHistoryList) {
        if (!EvmeRoService.isLeverageExchange()) {
            return;
        }

        // Only Binance futures is dispatched; any other leverage exchange falls through with no
        // liquidation price calculated.
        switch (EvmeRoService.getActiveExchange()) {
            case BINANCEFUTURES:
                BinanceFuturesLiqEngine.calculateLiquidationPrice(currencyPair, repositoryService, evmeRoService, testModeTradeHistoryList);
                break;
            default:
                break;
        }
    }

    public static boolean isLiquidated(Ticker ticker, PositionEntity positionEntity, StrategyRunnerHelper runnerHelper) {
        // A mark price or liquidation price of zero skips the check entirely and returns false, as
        // does running outside test mode.
        if (EvmeRoService.isTestMode() && ticker.getMarkPrice().doubleValue() != 0.0 && positionEntity.getLiqPrice() != 0.0) {
            //no liquidation check while any position is blocked for liquidation
            if(runnerHelper.isAnyBlockedForLiq()) {
                return false;
            }
            // For a long position, liquidation means the mark price has fallen below the
            // liquidation price; shorting reverses the comparison.
            boolean liquidationFound = ticker.getMarkPrice().doubleValue() < positionEntity.getLiqPrice();
            if (EvmeRoService.isShorting()) {
                liquidationFound = ticker.getMarkPrice().doubleValue() > positionEntity.getLiqPrice();
            }
            // The throttle is only checked when a liquidation is found, and each currency pair has
            // its own 40-second window. At most one hit per pair is recorded per window.
            if (liquidationFound && DisplayThrottle.tryAcquireSeconds("liquidatedcheck" + positionEntity.getCurrencyPair(), 40)) {
                long secondsNow = Util.getDateTimeSeconds();
                // The default list is not in the map, so the put further down is what stores a
                // pair's first hit.
                List<Long> timestamps = GlobalState.liquidationMap.getOrDefault(positionEntity.getCurrencyPair(), new ArrayList<>());
                timestamps.add(secondsNow);
                // Keeps at most five timestamps by dropping the oldest first.
                if (timestamps.size() > 5) {
                    timestamps.remove(0);
                }
                // Drops hits older than 200 seconds. With hits 40 seconds apart at 0, 40, 80, 120
                // and 160, the cutoff at 160 is -40, so all five stay and the position counts as
                // liquidated.
                timestamps.removeIf(e -> e < secondsNow - 200L);
                log.info("{} seems to have liquidated, double checking.... try: {} -- TCV:{}", positionEntity.getCurrencyPair(), timestamps.size(), GlobalState.balanceCache + GlobalState.totalCurrentValueCache);
                GlobalState.liquidationMap.put(positionEntity.getCurrencyPair(), timestamps);
            }
            // The stored list is read even when no hit was added on this call, so a count of five
            // carries over to later calls until a new hit prunes it.
            List<Long> timestampsCheck = GlobalState.liquidationMap.getOrDefault(positionEntity.getCurrencyPair(), new ArrayList<>());
            if (timestampsCheck.size() >= 5) {
                // Locale.US keeps a dot as the decimal separator in the formatted prices.
                String causingCurr = String.format(Locale.US, "Liquidation caused by %s, mark: %.8f, liqprice: %.8f", positionEntity.getCurrencyPair(), ticker.getMarkPrice(), positionEntity.getLiqPrice());
                if(DisplayThrottle.tryNotifyLogged("LIQUIDATIONCAUSE", causingCurr, 5, log)) {
                    EvmeRoService.addNotification(causingCurr);
                }
            }

            // && binds tighter than ||, so this is globalLiquidation OR (five hits AND cross
            // margin); once the flag is set, every later call that reaches here backs up the
            // database again.
            if (GlobalState.globalLiquidation || timestampsCheck.size() >= 5 && positionEntity.isCrossMargin()) {
                Util.backupDatabaseTo(Application.getDbName(), Application.getDbName(), "liq-backup", 5);
                String message = "Your account has been liquidated";
                if(DisplayThrottle.tryNotifyLogged("LIQUIDATION", message, 5, log)) {
                    EvmeRoService.addNotification(message);
                }
                GlobalState.globalLiquidation = true;
            }

            // The per-position result depends only on the hit count, not on cross margin or the
            // global flag.
            return timestampsCheck.size() >= 5;
        }

        return false;
    }
}
