/*
 * Moves amounts between a pair's live position and its RESERVED position, and keeps reversal
 * records for sold positions. reserveAmount and releaseAmount each block the pair for 10 seconds,
 * rewrite the reserved position's average, and save it with a backup. They then write a synthetic
 * sell or buy trade-history row and refresh the currency. The reversal methods find the pair's
 * NORMAL and REBUY entries among all reversal positions; startReversal folds a sold position into
 * the NORMAL entry and removes the REBUY one. Each method returns an error text, or empty on
 * success.
 */
package nl.allemex.pt.services;

import com.evmero.data.core.DustState;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.ExchangeInfo;
import com.evmero.data.dto.generic.Ticker;
import com.evmero.data.utils.BigDecimalUtil;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.Locale;
import java.util.Optional;

import nl.allemex.pt.bot.strategy.helper.StrategyRunnerHelper;
import nl.allemex.pt.entities.CachedTradeHistoryEntity;
import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.entities.PositionHistoryEntity;
import nl.allemex.pt.entities.ReversalPositionEntity;
import nl.allemex.pt.models.AverageCalculator;
import nl.allemex.pt.models.BlockedCurrency;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.BackupType;
import nl.allemex.pt.utils.types.BuyMode;
import nl.allemex.pt.utils.types.DcaState;
import nl.allemex.pt.utils.types.PairCategory;

import org.apache.commons.lang3.tuple.MutablePair;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class ActionService
{
    private static final Logger logger = LogManager.getLogger(ActionService.class);
    @Autowired
    private StrategyRunnerHelper runnerHelper;
    @Autowired
    private RepositoryService repositoryService;
    @Autowired
    private EvmeRoService evmeRoService;

    public Optional<String> reserveAmount(String currencyPair, double amount, LocalDateTime dateTime)
    {
        PairCategory category = PairCategory.PAIRS;
        // The DCA state picks where the live position is read from: ENABLED reads DCA, any other
        // known state reads PAIRS, and UNKNOWN returns an error.
        DcaState dcaState = runnerHelper.getDcaState(currencyPair);

        if (dcaState.equals(DcaState.UNKNOWN))
        {
            return Optional.of("Unknown DCA state");
        }
        else if (dcaState.equals(DcaState.ENABLED))
        {
            category = PairCategory.DCA;
        }

        PositionEntity p = repositoryService.getPosition(category, currencyPair);

        if (p == null)
        {
            return Optional.of(String.format(Locale.US, "Nothing active %s position", currencyPair));
        }

        // The request is clamped to the position size, so asking for 5 of a 3-unit position
        // reserves 3.
        if (amount > p.getTotalAmount())
        {
            amount = p.getTotalAmount();
        }

        if (amount <= 0)
        {
            return Optional.of("Nothing to reserve");
        }

        double soldPrice = p.getAvgPrice();

        // A zero or negative average price is refused only when no dateTime is given. With a
        // dateTime, that price flows into the reserve average and the trade row.
        if (soldPrice <= 0 && dateTime == null)
        {
            return Optional.of("Avg price is 0");
        }

        // Blocks the pair until 10 seconds from now, while the reserved position and the trade
        // history are rewritten.
        BlockedCurrency autoDeleteCurrency = new BlockedCurrency(currencyPair, Util.getDateTime().plusSeconds(10), "");
        StrategyRunnerHelper.blockCurrency(autoDeleteCurrency);
        PositionEntity reservedPosition = runnerHelper.getPositionEntity(PairCategory.RESERVED, currencyPair);
        double currentReserveAmount = reservedPosition.getTotalAmount();
        double currentReservePrice = reservedPosition.getAvgPrice();
        double totalReserveAmount = currentReserveAmount + amount;
        // New average weighted by amount. Example: 2 reserved at 10 plus 1 at 16 gives (20 + 16) /
        // 3 = 12, over a total of 3.
        reservedPosition.setAverageCalculator(AverageCalculator.generate(((currentReserveAmount * currentReservePrice) + (amount * soldPrice)) / totalReserveAmount, totalReserveAmount, 0));
        repositoryService.savePosition(PairCategory.RESERVED, reservedPosition);
        repositoryService.saveBackupPosition(BackupType.RESERVED, currencyPair, reservedPosition);

        MutablePair<String, Long> sellData = new MutablePair();
        LocalDateTime dateToUse = dateTime != null ? dateTime : Util.getDateTime();
        // The order id carries the supplied time or now. The row's epoch seconds always come from
        // the current time.
        sellData.setLeft("RESERVEAMOUNT-" + Util.getDateFormatterNoSpaceSeconds().format(dateToUse));
        sellData.setRight(Util.getDateTimeSeconds());

        // Recorded as a sell of the reserved amount at the position's average price, with price
        // times amount as its total.
        CachedTradeHistoryEntity sellHistory = new CachedTradeHistoryEntity(currencyPair,
                sellData.getValue(),
                soldPrice,
                amount,
                soldPrice * amount,
                0,
                sellData.getKey(),
                "sell");
        repositoryService.saveTradeHistory(Collections.singletonList(sellHistory), EvmeRoService.isTestMode());
        evmeRoService.refreshCurrency(currencyPair);

        logger.info("Reserved {}", amount);

        return Optional.empty();
    }

    public Optional<String> releaseAmount(String currencyPair, double amount)
    {
        PositionEntity reservedPosition = runnerHelper.getPositionEntity(PairCategory.RESERVED, currencyPair);
        double reservedAmount = reservedPosition.getTotalAmount();
        double reservedPrice = reservedPosition.getAvgPrice();

        ExchangeInfo exchangeInfo = evmeRoService.getExchangeInfo(currencyPair);
        Ticker ticker = evmeRoService.getTickers().get(currencyPair);
        // The amount is rounded by roundAmount for this pair's ticker and exchange info before it
        // is clamped to what is reserved.
        double formattedAmount = EvmeRoService.roundAmount(BigDecimal.valueOf(amount), ticker, exchangeInfo, false).doubleValue();

        if (formattedAmount > reservedAmount)
        {
            formattedAmount = reservedAmount;
        }

        if (formattedAmount <= 0)
        {
            return Optional.of("Nothing to release");
        }

        BlockedCurrency autoDeleteCurrency = new BlockedCurrency(currencyPair, Util.getDateTime().plusSeconds(10), "");
        StrategyRunnerHelper.blockCurrency(autoDeleteCurrency);
        // A release keeps the reserved average price and only shrinks the amount. Example: 3 at
        // 12, releasing 1, leaves 2 at 12.
        reservedPosition.setAverageCalculator(AverageCalculator.generate(reservedPrice, reservedAmount - formattedAmount, 0));
        repositoryService.savePosition(PairCategory.RESERVED, reservedPosition);
        repositoryService.saveBackupPosition(BackupType.RESERVED, currencyPair, reservedPosition);

        CompleteBalance completeBalance = evmeRoService.getCompleteBalances().get(Util.getCoinCurrency(currencyPair));

        // If the coin's balance is dust or has nothing available, the pair's data is cleared. When
        // there is no balance entry at all, this step is skipped.
        if (completeBalance != null && (completeBalance.getDust().equals(DustState.TRUE) || completeBalance.getAvailable().doubleValue() == 0))
        {
            runnerHelper.clearPairData(currencyPair, false);
        }

        MutablePair<String, Long> buyData = new MutablePair();
        buyData.setLeft("RELEASEAMOUNT-" + Util.getDateFormatterNoSpaceSeconds().format(Util.getDateTime()));
        buyData.setRight(Util.getDateTimeSeconds());

        // Written as a buy at the reserved average, matching the sell row that reserveAmount
        // writes.
        CachedTradeHistoryEntity buyHistory = new CachedTradeHistoryEntity(currencyPair,
                buyData.getValue(),
                reservedPrice,
                formattedAmount,
                reservedPrice * formattedAmount,
                0,
                buyData.getKey(),
                "buy");
        logger.info("Released {} of {}", formattedAmount, currencyPair);
        repositoryService.saveTradeHistory(Collections.singletonList(buyHistory), EvmeRoService.isTestMode());
        evmeRoService.refreshCurrency(currencyPair);

        return Optional.empty();
    }

    public Optional<String> startReversal(PositionHistoryEntity history)
    {
        // Only the first REBUY entry for the pair, compared without regard to case, is used.
        ReversalPositionEntity rebuy = repositoryService.getAllReversalPositions().stream()
                .filter(e -> e.getCurrencyPair().equalsIgnoreCase(history.getCurrencyPair()))
                .filter(e -> e.getType().equals(BuyMode.REBUY))
                .findFirst()
                .orElse(null);

        // The existing NORMAL entry, or a fresh one. Repeated sells add up soldAmount and
        // soldValue, while the other sold fields take the latest values.
        ReversalPositionEntity reversalPositionEntity = repositoryService.getAllReversalPositions().stream()
                .filter(e -> e.getCurrencyPair().equalsIgnoreCase(history.getCurrencyPair()))
                .filter(e -> e.getType().equals(BuyMode.NORMAL))
                .findFirst()
                .orElse(new ReversalPositionEntity());

        // Value of the sold amount, worked out from average price, current price and the history's
        // conversion factor.
        double soldValue = EvmeRoService.calculateValue(history.getCurrencyPair(),
                BigDecimalUtil.createBigDecimal(history.getSoldAmount()),
                BigDecimalUtil.createBigDecimal(history.getAvgPrice()),
                BigDecimalUtil.createBigDecimal(history.getCurrentPrice()),
                BigDecimal.ZERO,
                history.getConversionFactor()).doubleValue();

        // record the sold position as a normal reversal entry
        reversalPositionEntity.setType(BuyMode.NORMAL);
        reversalPositionEntity.setSoldPrice(history.getCurrentPrice());
        reversalPositionEntity.setSoldProfit(history.getProfit());
        reversalPositionEntity.setSoldAmount(reversalPositionEntity.getSoldAmount() + history.getSoldAmount());
        reversalPositionEntity.setSoldDateEpoch(history.getSoldDate().toEpochSecond(ZoneOffset.UTC));
        reversalPositionEntity.setSoldValue(reversalPositionEntity.getSoldValue() + soldValue);
        // Total loss is this sale's BTC profit. When a rebuy exists it is replaced below by the
        // rebuy's loss plus this profit.
        reversalPositionEntity.setTotalLoss(history.getProfitBTC());
        reversalPositionEntity.setCurrencyPair(history.getCurrencyPair());
        reversalPositionEntity.copyCalculatedData(history);
        reversalPositionEntity.setSoldOrderNumber(history.getSoldOrderNumber());

        if (rebuy != null)
        {
            // The original total cost is taken from the rebuy's current total cost.
            reversalPositionEntity.setOriginalTotalCost(rebuy.getTotalCost());
            reversalPositionEntity.setTotalLoss(rebuy.getTotalLoss() + history.getProfitBTC());
        }

        logger.info("REVERSAL START - RB: {} - TC: {} - RBTC: {}", rebuy != null, history.getTotalCost(), reversalPositionEntity.getTotalCost());

        // Saved before the rebuy is deleted, so if saving throws, the rebuy record is left in
        // place.
        repositoryService.saveReversalPosition(reversalPositionEntity);

        // delete the rebuy record
        if (rebuy != null)
        {
            repositoryService.deleteReversalPosition(rebuy.getId());
        }

        return Optional.empty();
    }

    /**
     * Deletes at most the first matching REBUY entry, and returns empty whether or not one
     * existed.
     */
    public Optional<String> removeRebuy(String currencyPair)
    {
        repositoryService.getAllReversalPositions().stream()
                .filter(e -> e.getCurrencyPair().equalsIgnoreCase(currencyPair))
                .filter(e -> e.getType().equals(BuyMode.REBUY))
                .findFirst()
                .ifPresent(e -> repositoryService.deleteReversalPosition(e.getId()));

        return Optional.empty();
    }

    public Optional<String> increaseRebuyCost(String currencyPair, double amount)
    {
        repositoryService.getAllReversalPositions().stream()
                .filter(e -> e.getCurrencyPair().equalsIgnoreCase(currencyPair))
                .filter(e -> e.getType().equals(BuyMode.REBUY))
                .findFirst()
                .ifPresent(e ->
                {
                    // Sets the original total cost to the current total cost plus the amount, e.g.
                    // 100 + 25 = 125. The total cost itself is not changed here.
                    e.setOriginalTotalCost(e.getTotalCost() + amount);
                    repositoryService.saveReversalPosition(e);
                });

        return Optional.empty();
    }
}
