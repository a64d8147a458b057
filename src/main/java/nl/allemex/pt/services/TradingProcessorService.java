/*
 * Reconciles buy and sell orders that were placed earlier and left as pending order-history rows
 * of type BUYPROCESSING or SELLPROCESSING. processPendingOrders runs on the "taskScheduler"
 * executor, does nothing while trading is blocked, and otherwise runs the buy pass before the sell
 * pass. For each pending row the pass looks for the matching position in several places and asks
 * the exchange for the order. Filled orders are written into positions, history and backups, and
 * unfilled orders are checked again on later runs until maxOrderRetries is reached. A settled row
 * is finalized: the row and the pair's "-PROCESSING" records are deleted, the pair's cached
 * OrderResultData in GlobalState is cleared, and the pair is blocked briefly.
 */
package nl.allemex.pt.services;

import com.evmero.data.constants.PTOrderTypeOrTime;
import com.evmero.data.core.Exchanges;
import com.evmero.data.dto.generic.CompleteBalance;
import com.evmero.data.dto.generic.OrderResult;
import com.evmero.data.dto.generic.TradeHistory;
import com.evmero.data.generic.GenericOrderType;

import java.math.BigDecimal;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import javax.annotation.PostConstruct;

import nl.allemex.pt.bot.strategy.helper.StrategyRunnerHelper;
import nl.allemex.pt.bot.strategy.helper.TrailingHelper;
import nl.allemex.pt.entities.NewPossiblePositionEntity;
import nl.allemex.pt.entities.OrderHistoryEntity;
import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.entities.PositionHistoryEntity;
import nl.allemex.pt.entities.QuickSaveEntity;
import nl.allemex.pt.entities.ReversalPositionEntity;
import nl.allemex.pt.interfaces.ILogBuyPosition;
import nl.allemex.pt.models.AvgCalcExpectedData;
import nl.allemex.pt.models.BlockedCurrency;
import nl.allemex.pt.models.OrderResultData;
import nl.allemex.pt.schedules.TradingScheduledTasks;
import nl.allemex.pt.services.data.RepositoryService;
import nl.allemex.pt.services.social.MessagingService;
import nl.allemex.pt.strategyrunner.DCAStrategyRunner;
import nl.allemex.pt.strategyrunner.NormalStrategyRunner;
import nl.allemex.pt.utils.ApiUtil;
import nl.allemex.pt.utils.CaseInsensitiveProperties;
import nl.allemex.pt.utils.DisplayThrottle;
import nl.allemex.pt.utils.GlobalState;
import nl.allemex.pt.utils.GsonProvider;
import nl.allemex.pt.utils.Util;
import nl.allemex.pt.utils.types.ActionType;
import nl.allemex.pt.utils.types.BackupType;
import nl.allemex.pt.utils.types.BuyMode;
import nl.allemex.pt.utils.types.ConfigSection;
import nl.allemex.pt.utils.types.NotificationChannel;
import nl.allemex.pt.utils.types.PairCategory;
import nl.allemex.pt.utils.types.StrategyKind;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.NestedExceptionUtils;
import org.springframework.dao.DataIntegrityViolationException;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;

@Component
public class TradingProcessorService {

	private static final Logger logger = LogManager.getLogger(TradingProcessorService.class);

	/**
	 * Number of unfilled checks an order gets before its row is finalized; init raises it to 20
	 * for Coinbase Pro, and every other exchange keeps 10.
	 */
	private int maxOrderRetries = 10;

	@Autowired
	private RepositoryService repositoryService;

	@Autowired
	private StrategyRunnerHelper runnerHelper;

	@Autowired
	private TrailingHelper trailingHelper;

	@Autowired
	private ActionService actionService;

	@Autowired
	private MessagingService messagingService;

	@Autowired
	private EvmeRoService evmeRoService;

	/**
	 * Only Binance and Coinbase Pro are matched here; any other active exchange leaves
	 * maxOrderRetries at its default.
	 */
	@PostConstruct
	public void init() {
		if (EvmeRoService.getActiveExchange().equals(Exchanges.BINANCE)) {
			maxOrderRetries = 10;
		}
		if (EvmeRoService.getActiveExchange().equals(Exchanges.COINBASEPRO)) {
			maxOrderRetries = 20;
		}
	}

	/**
	 * The future is completed with true before any work is done, so its value never reports
	 * whether an order was handled. When trading is blocked it is returned without touching any
	 * row. Both passes catch their own exceptions, so a failure in the buy pass does not stop the
	 * sell pass.
	 */
	@Async("taskScheduler")
	public Future<Boolean> processPendingOrders() {
		CompletableFuture<Boolean> future = new CompletableFuture<>();
		future.complete(true);

		if (EvmeRoService.isTradingBlocked()) {
			return future;
		}

		// Both passes run on the same thread and sleep often: one second per unfilled check, and
		// two to five seconds per finalized row. A long buy pass therefore delays the sell pass.
		processBuyOrders();
		processSellOrders();
		return future;
	}

	public void processBuyOrders() {
		// Remembers the row being handled so the outer catch can clean it up. Because that catch
		// sits outside the loop, an exception also abandons every later row until the next run.
		OrderHistoryEntity orderHistoryEntity = null;
		try {
			List<OrderHistoryEntity> pendingEntities = repositoryService.findOrderHistoryByType("BUYPROCESSING");
			for (OrderHistoryEntity entity : pendingEntities) {
				orderHistoryEntity = entity;
				// retry becomes 1 only when an unfilled order still has checks left; finalize then
				// stays false and the row is kept for the next run.
				int retry = 0;
				boolean finalize = false;
				String currencyPair = entity.getCurrencyPair();

				// Lookup order: in-memory BUYPROCESSING positions under "<pair>-PROCESSING", then
				// the possible-position repository under the same key, then the backup file
				// "PROCESSING-INITIAL-<order>" read as a NewPossiblePositionEntity, then
				// "PROCESSING-<order>" read as a PositionEntity. The class that is found decides
				// later whether the fill is recorded as a first buy or as a DCA add.
				ILogBuyPosition position = runnerHelper.getPositionEntity(PairCategory.BUYPROCESSING, currencyPair + "-PROCESSING");
				if (position == null) {
					position =
							repositoryService.getAllPossiblePositions().stream()
									.filter(pos -> pos.getCurrencyPair().equals(currencyPair + "-PROCESSING"))
									.findFirst().orElse(null);
					if (position == null) {
						// Let's try to search in the backup
						logger.info("{} - Using file backup", entity.getOrderNumber());
						position = Util.loadUnaccountedBuyPosition("PROCESSING-INITIAL-" + entity.getOrderNumber(),
								NewPossiblePositionEntity.class, false);
						if (position == null) {
							position = Util.loadUnaccountedBuyPosition("PROCESSING-" + entity.getOrderNumber(),
									PositionEntity.class, false);
							if (position == null) {
								// We couldnt find a backup position. So lets sleep 3 seconds
								logger.error("Buy Backup file not found will try 1 last time {}", entity.getOrderNumber());
								// After this three-second pause both files are read again with
								// true as the last argument; the pause holds up the whole pass.
								Thread.sleep(3000);
								logger.info("{} - Using file backup retry", entity.getOrderNumber());
								position = Util.loadUnaccountedBuyPosition("PROCESSING-INITIAL-" + entity.getOrderNumber(),
										NewPossiblePositionEntity.class, true);
								if (position == null) {
									position = Util.loadUnaccountedBuyPosition("PROCESSING-" + entity.getOrderNumber(),
											PositionEntity.class, true);
									if (position == null) {
										logger.error("Buy Backup file not found retry {}", entity.getOrderNumber());
									}
								}
							}
						}
					}
				}
				String key = String.format(Locale.US, "Process buy order %s - Position found %s", entity.getOrderNumber(),
						(position != null));
				// Logged through DisplayThrottle under a key built from the order number, so the
				// same pending order does not repeat this line on every run.
				DisplayThrottle.tryNotifyLogged("recordinfo" + entity.getOrderNumber(), key, 120, logger);

				// We could not find a position in our DB. lets get it from our memory cache
				if (position == null) {
					// Last resort: the position kept in the pair's cached OrderResultData. The
					// cache is first written to "ORDERRESULTDATA-<order>-PROCESSOR" only if that
					// file is absent, so the first snapshot is kept.
					OrderResultData orderResultData = GlobalState.orderResultDataMap.get(currencyPair);
					if (orderResultData != null) {
						Util.saveUnaccountedIfAbsent("ORDERRESULTDATA-" + entity.getOrderNumber() + "-PROCESSOR",
								GsonProvider.getGsonFloatingPoint().toJson(orderResultData));
						DisplayThrottle.tryNotifyLogged("recordinfobakup" + entity.getOrderNumber(), "Using backup position",
								120, logger);
						position = orderResultData.getBuyPositionEntity();
						if (position != null) {
							DisplayThrottle.tryNotifyLogged("recordinfobakupData" + entity.getOrderNumber(),
									GsonProvider.getGsonFloatingPoint().toJson(position), 120, logger);
						}
					}
				}

				// we found a position in our backup system. lets process it.
				if (position != null) {
					// Rows flagged as DCA use the DCA config section; all other rows use PAIRS.
					ConfigSection configSection = entity.isDca() ? ConfigSection.DCA : ConfigSection.PAIRS;
					PTOrderTypeOrTime orderType = entity.getOrderTypeOrTime();

					// The cached order data is read again here because the position may have come
					// from another source. If it is missing, the "ORDERRESULTDATA-<order>" file is
					// used. When both are null, reversalRebuy is false and the retry count and
					// previous balance default to 0.
					OrderResultData orderResultData = GlobalState.orderResultDataMap.get(currencyPair);
					if (orderResultData == null) {
						logger.info("OrderResultData not found, getting backup");
						orderResultData = Util.loadUnaccountedOrderResult("ORDERRESULTDATA-" + entity.getOrderNumber(),
								OrderResultData.class, true);
					}
					if (orderResultData != null) {
						Util.saveUnaccountedIfAbsent("ORDERRESULTDATAWORK-" + entity.getOrderNumber(),
								GsonProvider.getGsonFloatingPoint().toJson(orderResultData));
					}
					boolean reversalRebuy = orderResultData != null
							&& orderResultData.getSource().equals(StrategyKind.REVERSALREBUY);
					int initialRetryCount = orderResultData != null ? orderResultData.getRetries() : 0;
					double prevBalance = orderResultData != null ? orderResultData.getPrevBalance() : 0;

					// initialRetryCount grows by one with each unfilled check, so later queries
					// pass a higher count to getOrder.
					OrderResult orderResult = evmeRoService.getOrder(currencyPair, entity.getOrderNumber(),
							GenericOrderType.BID, true, true, initialRetryCount);
					// An error leaves the row untouched. It is neither finalized nor counted as a
					// retry, so it is queried again on every run for as long as the exchange keeps
					// returning an error.
					if (StringUtils.isNotBlank(orderResult.getError())) {
						//skip to next iteration
						continue;
					}

					// A GTC order counts as handled even with no trades, so it is recorded and
					// finalized at once without going through the retry path. Any other order type
					// needs at least one resulting trade.
					if (orderResult.getResultingTrades().size() > 0 || orderType.equals(PTOrderTypeOrTime.GTC)) {

						logger.info(String.format(Locale.US, "Get order information -- %s", orderResult));
						// Set the avgCalcExpectedBalance.
						double expectedBalance = orderResult.getResultingTrades().stream()
								.mapToDouble(t -> t.getAmount().doubleValue()).sum();
						// Example: trades of 0.4 and 0.6 with a previous balance of 2.0 give an
						// expected balance of 3.0 for the pair.
						expectedBalance += prevBalance;
						GlobalState.avgCalcExpectedBalance.put(currencyPair, new AvgCalcExpectedData(expectedBalance));
						if (EvmeRoService.isTestMode()) {
							GlobalState.avgCalcExpectedOrder.put(currencyPair, new AvgCalcExpectedData(orderResult.getOrderNumber()));
						}

						// The order number is saved before the history row is written and the pair
						// is refreshed.
						Util.saveOrderSettings(orderResult.getOrderNumber());

						repositoryService.saveOrderHistory(orderResult, ActionType.BUY, currencyPair,
								configSection.equals(ConfigSection.DCA), entity.getOrderTypeOrTime());

						evmeRoService.refreshCurrency(currencyPair);

						// Clear out old trailing data that may have been set
						trailingHelper.removeOriginalTrailingData(currencyPair);
						trailingHelper.removeProfitTrailingValue(currencyPair);
						position.clearStrategyLevelData();
						trailingHelper.resetStrategyTrailing(currencyPair);
						trailingHelper.removeBuyTrailingValue(currencyPair);

						evmeRoService.refreshCurrency(currencyPair);

						if (orderResult.getResultingTrades().size() > 0 || orderType.equals(PTOrderTypeOrTime.GTC)) {
							evmeRoService.protectBuyOrder(currencyPair, orderResult, 15);
						}

						// Use the highest rate of the resulting trades as the current price
						double highestPrice = position.getCurrentPrice();
						for (TradeHistory trade : orderResult.getResultingTrades()) {
							if (highestPrice == 0.0 || trade.getRate().doubleValue() > highestPrice) {
								highestPrice = trade.getRate().doubleValue();
							}
						}
						// The position was stored under the "-PROCESSING" key and is renamed to
						// the bare pair before it is recorded.
						position.setCurrencyPair(currencyPair);

						// A reversal rebuy skips the position update.
						if (!reversalRebuy && configSection.equals(ConfigSection.DCA)
								// a position that isnt a new possible position is an add to an existing position
								&& !position.getClass().isAssignableFrom(NewPossiblePositionEntity.class)) {
							// The fill is applied to the position, which is then saved to DCA
							// memory and the DCA backup. A one-second pause follows, and then a
							// BUYLOG snapshot is written if absent.
							DCAStrategyRunner.applyBuyResult(
									currencyPair, BigDecimal.valueOf(position.getCurrentPrice()),
									(PositionEntity) position, orderResult,
									repositoryService, runnerHelper, actionService, messagingService);
							repositoryService.savePosition(PairCategory.DCA, (PositionEntity) position);
							repositoryService.saveBackupPosition(BackupType.DCABACKUP, currencyPair, (PositionEntity) position);
							Thread.sleep(1000);
							Util.saveUnaccountedIfAbsent("BUYLOG" + orderResult.getOrderNumber(), GsonProvider.getGsonFloatingPoint().toJson(position));

							// Reconciles the bought-times count kept by the position, the DCA
							// memory copy, the DCA backup and the order data. The loop runs while
							// the backup differs from both the position and memory, or while the
							// order data reports a larger positive count than the backup. Each
							// pass sets all three copies to the largest value, pushes
							// "<coin>_DCA_set_buy_times" as hot config, saves the backup and reads
							// it back. The loop ends only once the reloaded backup meets neither
							// condition.
							PositionEntity backupDcaPosition = repositoryService.getBackupPosition(BackupType.DCABACKUP, currencyPair);
							PositionEntity memoryDcaPosition = repositoryService.getPosition(PairCategory.DCA, currencyPair);
							int orderBoughtTimes = orderResultData != null ? orderResultData.getBoughtTimes() : 0;
							if (memoryDcaPosition != null && backupDcaPosition != null) {
								logger.info("{} -- BT: {} - MBT: {} - SBT: {} -- ORDBT: {}", currencyPair, position.getBoughtTimes(),
										memoryDcaPosition.getBoughtTimes(), backupDcaPosition.getBoughtTimes(), orderBoughtTimes);

								while (backupDcaPosition.getBoughtTimes() != position.getBoughtTimes()
										&& backupDcaPosition.getBoughtTimes() != memoryDcaPosition.getBoughtTimes()
										|| orderBoughtTimes > 0 && orderBoughtTimes > backupDcaPosition.getBoughtTimes()
								) {
									// Example: backup 2, position 4, memory 3 and order 0 gives 4
									// for all three copies.
									int maxBoughtTimes = Math.max(Math.max(backupDcaPosition.getBoughtTimes(),
											Math.max(position.getBoughtTimes(), orderBoughtTimes)), memoryDcaPosition.getBoughtTimes());

									backupDcaPosition.setBoughtTimes(maxBoughtTimes);
									position.setBoughtTimes(maxBoughtTimes);
									memoryDcaPosition.setBoughtTimes(maxBoughtTimes);
									logger.info("Bought times was lost. Let's set it again to {}", maxBoughtTimes);
									CaseInsensitiveProperties hotConfig = new CaseInsensitiveProperties();
									hotConfig.put(String.format(Locale.US, "%s_DCA_set_buy_times", Util.getCoinCurrency(currencyPair)),
											String.valueOf(maxBoughtTimes));
									ApiUtil.setHotConfig(hotConfig);
									repositoryService.saveBackupPosition(BackupType.DCABACKUP, currencyPair, (PositionEntity) position);
									backupDcaPosition = repositoryService.getBackupPosition(BackupType.DCABACKUP, currencyPair);
								}
								// The memory copy is left out of this maximum. The value is stored
								// as quick-save "DCATIMES<pair>".
								int maxDcaBoughtTimes = Math.max(backupDcaPosition.getBoughtTimes(),
										Math.max(position.getBoughtTimes(), orderBoughtTimes));
								logger.info("{} - Storing new DCA times Data Process - bought times {}", currencyPair, maxDcaBoughtTimes);
								QuickSaveEntity quickSaveEntity = new QuickSaveEntity();

								quickSaveEntity.setDkey("DCATIMES" + position.getCurrencyPair());
								quickSaveEntity.setValue("" + maxDcaBoughtTimes);
								repositoryService.saveQuickSave(quickSaveEntity);
							}

						} else if (!reversalRebuy && position.getClass().isAssignableFrom(NewPossiblePositionEntity.class)) {
							// A first buy increments the shared static counter. When the
							// configured maximum is positive and has been reached, a timeout is
							// set 30 seconds ahead. Example: maximum 5 and the counter going from
							// 4 to 5 sets the timeout.
							NormalStrategyRunner.totalTradingPairs++;
							int totalPairs = runnerHelper.getStrategyReader().getMaxTradingPairs(ConfigSection.PAIRS);

							if (totalPairs > 0 && NormalStrategyRunner.totalTradingPairs >= totalPairs) {
								NormalStrategyRunner.setTotalTradingPairsTimeOut(
										Util.getDateTime().plusSeconds(30));
							}

							// Snapshots of the position and of all balances are written as BUYLOG
							// and BALANCES files if absent, before the buy is recorded at
							// highestPrice. The possible position for the bare pair is then
							// deleted.
							Util.saveUnaccountedIfAbsent("BUYLOG" + orderResult.getOrderNumber(), GsonProvider.getGsonFloatingPoint().toJson(position));
							Util.saveUnaccountedIfAbsent("BALANCES" + orderResult.getOrderNumber(), GsonProvider.getGsonFloatingPoint().toJson(evmeRoService.getCompleteBalances()));

							NormalStrategyRunner.recordInitialBuy(
									currencyPair, BigDecimal.valueOf(highestPrice),
									(NewPossiblePositionEntity) position, orderResult, runnerHelper,
									messagingService);
							repositoryService.deletePossiblePosition(currencyPair);
						}

						// Signals are marked processed only when the filled amount is above zero,
						// so a GTC order with no trades leaves them pending.
						if (orderResultData != null && orderResult.getResultingTrades().stream()
								.mapToDouble(t -> t.getAmount().doubleValue()).sum() > 0) {
							orderResultData.getSignals().forEach(signal -> runnerHelper.markSignalProcessed(signal));
							ReversalPositionEntity reversalPositionEntity = orderResultData.getReversalPositionEntity();
							if (orderResultData.getLongInfos().containsKey("DCAcost")) {
								logger.info(orderResultData.getLongInfos().get("DCAcost"));
							}
							if (orderResultData.getLongInfos().containsKey("Pairscost")) {
								logger.info(orderResultData.getLongInfos().get("Pairscost"));
							}

							// This reversal path runs whenever the order data holds a reversal
							// entity. It records an initial buy at the cached ask using the cached
							// buy position, which it casts to NewPossiblePositionEntity.
							if (orderResultData.getReversalPositionEntity() != null) {
								NormalStrategyRunner.recordInitialBuy(
										currencyPair, orderResultData.getAsk(),
										(NewPossiblePositionEntity) orderResultData.getBuyPositionEntity(), orderResult, runnerHelper,
										messagingService);
								// totalAmount is above zero here because of the check guarding
								// this block.
								double totalAmount = orderResult.getResultingTrades().stream()
										.mapToDouble(t -> t.getAmount().doubleValue()).sum();
								double finalHighestPrice = highestPrice;
								// Amount-weighted average rate in which a trade with rate 0 counts
								// at highestPrice. Example: 2 at 10 and 3 at rate 0 with
								// highestPrice 12 gives (20 + 36) / 5 = 11.2.
								double avgRate = orderResult.getResultingTrades().stream().mapToDouble(trade -> {
									BigDecimal tradeRate = BigDecimal.valueOf(finalHighestPrice);
									if (trade.getRate().doubleValue() > 0d) {
										tradeRate = trade.getRate();
									}
									return tradeRate.multiply(trade.getAmount()).doubleValue();
								}).sum() / totalAmount;
								// Loss as a percentage of the new buy's value. Example: cost 100,
								// sold 90, amount 5 and average rate 11.2 give 10 / 56 × 100 ≈
								// 17.86. A non-zero recorded total loss replaces the cost minus
								// sold value.
								double originalLossPercentage = ((reversalPositionEntity.getTotalCost() - reversalPositionEntity.getSoldValue()) / (totalAmount * avgRate)) * 100;
								if (reversalPositionEntity.getTotalLoss() != 0.0) {
									originalLossPercentage = (reversalPositionEntity.getTotalLoss() / (totalAmount * avgRate)) * 100;
								}
								// Example: 17.86 plus a fee of 0.2, with leverage 2, gives 36.12.
								// Leverage is applied only when it is above zero, and the stored
								// value is made non-negative.
								double reversalGainProfit = Math.abs(originalLossPercentage) + reversalPositionEntity.getFee();
								if (reversalPositionEntity.getLeverage().doubleValue() > 0) {
									reversalGainProfit *= reversalPositionEntity.getLeverage().doubleValue();
								}
								reversalPositionEntity.setType(BuyMode.REBUY);
								reversalPositionEntity.setReversalGainProfit(Math.abs(reversalGainProfit));

								// Block the reversal entry of this currency for a while
								StrategyRunnerHelper.blockCurrency(new BlockedCurrency(currencyPair + "-REV", 50));

								repositoryService.deletePossiblePosition(currencyPair);
								repositoryService.saveReversalPosition(reversalPositionEntity);

								logger.info("{} - TA: {} - CP:{} - TL: {} - RGP: {} - BID: {}, ASK: {}, spread: {}, cost: {}, sval: {}, lost {}",
										orderResultData.getMessage(),
										totalAmount,
										orderResultData.getProfitPercentage(),
										reversalPositionEntity.getTotalLoss(),
										reversalGainProfit,
										orderResultData.getBid(), orderResultData.getAsk(), orderResultData.getSpread(),
										reversalPositionEntity.getTotalCost(), reversalPositionEntity.getSoldValue(),
										(reversalPositionEntity.getTotalCost() - reversalPositionEntity.getSoldValue()));

								// For a DCA row, the coin's DCA buy times are set through hot
								// config to the reversal's bought-times count.
								if (configSection.equals(ConfigSection.DCA)) {
									ApiUtil.setHotConfig(String.format(Locale.US, "%s_DCA_set_buy_times=%s",
											Util.getCoinCurrency(currencyPair), reversalPositionEntity.getBoughtTimes()));
								}
							}
						}
						// The opening fills of a short are sells, which the average calculation does not count as
						// opening: once the buy is recorded (which clears the pair's leverage data), a filled leverage
						// order takes the pair's exchange position at once, not at the next sync.
						if (!EvmeRoService.isTestMode() && EvmeRoService.isLeverageExchange() && !orderResult.getResultingTrades().isEmpty()) {
							// Skipped in test mode and on exchanges without leverage.
							evmeRoService.syncExchangePositions(currencyPair);
						}
					} else {
						// The order wasnt filled: retry a limited number of times before removing the record

						OrderResultData retryOrderResultData = GlobalState.orderResultDataMap.getOrDefault(
								currencyPair, new OrderResultData(configSection.equals(ConfigSection.PAIRS) ? StrategyKind.PAIRS : StrategyKind.DCA));
						if (retryOrderResultData != null && retryOrderResultData.getRetries() < maxOrderRetries) {
							retryOrderResultData.setRetries(retryOrderResultData.getRetries() + 1);
							GlobalState.orderResultDataMap.put(currencyPair, retryOrderResultData);
							retry = 1;
							// Adding a wait between retries
							Thread.sleep(1000);
						}
						// The row is given up. If any buy strategy is named "Manual"
						// (case-insensitive), a notification is raised.
						if (retry == 0) {
							logger.info(String.format(Locale.US, "Get order information -- %s", orderResult));
							if (position.getBuyStrategies().stream()
									.anyMatch(s -> s.getName().equalsIgnoreCase("Manual"))) {
								EvmeRoService.addNotification(
										String.format(Locale.US, "Manual buy/open %s - Order was not filled", currencyPair));
								logger.info(String.format(Locale.US, "Manual buy/open %s - Order was not filled", currencyPair));
							}
						}

					}
					// A filled or GTC order never sets retry, so its row is always finalized in
					// this same run.
					if (retry == 0) {
						finalize = true;
					}
				} else {
					finalize = true;
				}

				// Finalization: each attempt repeats every step from the start, with one second
				// between attempts. After 20 failed attempts the error is logged and the row may
				// be left behind.
				if (finalize) {
					int counter = 0;
					while (true) {
						counter++;
						try {
							// Clears the row and the "-PROCESSING" entries for this pair from the
							// buy-processing, DCA and pairs stores, both memory and backup,
							// including the possible-position repository.
							repositoryService.deleteOrderHistory(entity.getId());
							repositoryService.saveBackupPosition(BackupType.BUYPROCESSING,
									currencyPair + "-PROCESSING", null);
							repositoryService.removePosition(PairCategory.BUYPROCESSING,
									currencyPair + "-PROCESSING");
							repositoryService.deletePossiblePosition(currencyPair + "-PROCESSING");
							repositoryService.saveBackupPosition(BackupType.DCABACKUP,
									currencyPair + "-PROCESSING", null);
							repositoryService.saveBackupPosition(BackupType.PAIRSBACKUP,
									currencyPair + "-PROCESSING", null);
							repositoryService.removePosition(PairCategory.DCA, currencyPair + "-PROCESSING");
							repositoryService.removePosition(PairCategory.PAIRS, currencyPair + "-PROCESSING");
							evmeRoService.refreshCurrency(currencyPair);
							// Waits for the coin's available balance to rise above the balance
							// recorded before the order. It checks up to three times, 500 ms
							// apart, and stops at once when cached data or the balance is missing.
							// Example: prevBalance 2.0 with 2.0 available sleeps, and 2.5
							// available stops the wait. This must run before the cached data is
							// removed below, because it reads that data.
							for (int i = 0; i < 3; i++) {
								CompleteBalance balance = evmeRoService.getCompleteBalances()
										.get(Util.getCoinCurrency(currencyPair));
								OrderResultData retryOrderResultData = GlobalState.orderResultDataMap.get(currencyPair);
								if (retryOrderResultData != null && balance != null) {
									if (balance.getAvailable().doubleValue() > retryOrderResultData.getPrevBalance()) {
										break;
									}
									Thread.sleep(500);
								} else {
									break;
								}
							}
							// Bittrex and Huobi, including their US variants, get a five-second
							// wait before the final refresh; every other exchange gets two
							// seconds.
							if (EvmeRoService.getActiveExchange().equals(Exchanges.BITTREX)
									|| EvmeRoService.getActiveExchange().equals(Exchanges.BITTREXUS)
									|| EvmeRoService.getActiveExchange().equals(Exchanges.HUOBI)
									|| EvmeRoService.getActiveExchange().equals(Exchanges.HUOBIUS)) {
								Thread.sleep(5000);
							} else {
								Thread.sleep(2000);
							}
							evmeRoService.refreshCurrency(currencyPair);
							// Removing the cached data also resets the pair's retry count for any
							// future order.
							GlobalState.orderResultDataMap.remove(currencyPair);
							TradingScheduledTasks.removeTradeHistory(currencyPair);
							// Block the currency briefly so it isnt picked up again right away
							StrategyRunnerHelper.blockCurrency(new BlockedCurrency(currencyPair, 5));

							break;
						} catch (Exception ex) {
							if (counter >= 20) {
								logger.error("Error deleting records", ex);
								break;
							}
							Thread.sleep(1000);
						}
					}
				}
			}
		} catch (Exception ex) {
			// Only a DataIntegrityViolationException cleans up: the last row is deleted, every
			// notification channel is told, the caches are cleared and the pair is blocked. Any
			// other exception is only logged, and its row stays for the next run.
			if (ex instanceof DataIntegrityViolationException) {
				ExceptionUtils.getStackTrace(ex);
				logger.error(NestedExceptionUtils.getMostSpecificCause(ex));
				logger.error("Aborting saving of this order record");

				if (orderHistoryEntity != null) {
					repositoryService.deleteOrderHistory(orderHistoryEntity.getId());
					messagingService.sendNotice(NotificationChannel.ALL,
							"Your last buy record could not be saved. Check your bot and logs", false);
					evmeRoService.refreshCurrency(orderHistoryEntity.getCurrencyPair());
					GlobalState.orderResultDataMap.remove(orderHistoryEntity.getCurrencyPair());
					TradingScheduledTasks.removeTradeHistory(orderHistoryEntity.getCurrencyPair());
					// Block the currency briefly so it isnt picked up again right away
					StrategyRunnerHelper.blockCurrency(new BlockedCurrency(orderHistoryEntity.getCurrencyPair(), 5));
				}
			}
			logger.error(ex);
		}
	}

	/**
	 * Mirrors processBuyOrders for SELLPROCESSING rows, with some differences. Positions are
	 * always PositionEntity objects. The lookup is memory, then the "PROCESSING-<order>" file
	 * twice, then the cached sell position, with no possible-position repository step.
	 * Finalization has no balance wait.
	 */
	public void processSellOrders() {
		OrderHistoryEntity orderHistoryEntity = null;
		try {
			List<OrderHistoryEntity> pendingEntities = repositoryService.findOrderHistoryByType("SELLPROCESSING");
			for (OrderHistoryEntity entity : pendingEntities) {
				orderHistoryEntity = entity;
				String currencyPair = entity.getCurrencyPair();
				// Looks under the "<pair>-PROCESSING" key in the in-memory SELLPROCESSING
				// positions; the file fallback below reads only "PROCESSING-<order>".
				PositionEntity position = runnerHelper.getPositionEntity(PairCategory.SELLPROCESSING, currencyPair + "-PROCESSING");
				if (position == null) {
					// Let's try to search in the backup
					logger.info("{} - Using file backup", entity.getOrderNumber());
					position = Util.loadUnaccountedPosition("PROCESSING-" + entity.getOrderNumber(), false);
					if (position == null) {
						logger.error("Sell Backup file not found will retry 1 last time {}", entity.getOrderNumber());
						Thread.sleep(3000);
						logger.info("{} - Using file backup retry", entity.getOrderNumber());
						position = Util.loadUnaccountedPosition("PROCESSING-" + entity.getOrderNumber(), true);
						if (position == null) {
							logger.error("Sell Backup file not found retry {}", entity.getOrderNumber());
						}
					}
				}
				String key = String.format(Locale.US, "Process sell order %s - Position found %s", entity.getOrderNumber(),
						(position != null));
				DisplayThrottle.tryNotifyLogged("recordinfo" + entity.getOrderNumber(), key, 120, logger);

				if (position == null) {
					OrderResultData orderResultData = GlobalState.orderResultDataMap.get(currencyPair);
					if (orderResultData != null) {
						DisplayThrottle.tryNotifyLogged("recordinfobakup" + entity.getOrderNumber(), "Using backup position",
								120, logger);
						// Last resort: the sell position held in the cached order data. Unlike the
						// buy pass, no "-PROCESSOR" snapshot is written here.
						position = orderResultData.getSellPositionEntity();
						if (position != null) {
							DisplayThrottle.tryNotifyLogged("recordinfobakupData" + entity.getOrderNumber(),
									GsonProvider.getGsonFloatingPoint().toJson(position), 120, logger);
						}
					}
				}

				int retry = 0;
				boolean finalize = false;
				if (position != null) {
					OrderResultData orderResultData = GlobalState.orderResultDataMap.get(currencyPair);
					if (orderResultData == null) {
						logger.info("OrderResultData not found, getting backup");
						orderResultData = Util.loadUnaccountedOrderResult("ORDERRESULTDATA-" + entity.getOrderNumber(),
								OrderResultData.class, true);
					}
					int initialRetryCount = orderResultData != null ? orderResultData.getRetries() : 0;

					if (orderResultData != null) {
						Util.saveUnaccountedIfAbsent("ORDERRESULTDATAWORK-" + entity.getOrderNumber(),
								GsonProvider.getGsonFloatingPoint().toJson(orderResultData));
					}
					OrderResult orderResult = evmeRoService.getOrder(currencyPair, entity.getOrderNumber(),
							GenericOrderType.BID, true, true, initialRetryCount);
					ConfigSection configSection = entity.isDca() ? ConfigSection.DCA : ConfigSection.PAIRS;
					if (StringUtils.isNotBlank(orderResult.getError())) {
						//skip to next iteration
						continue;
					}
					evmeRoService.refreshCurrency(currencyPair);

					// A sell counts as filled only with at least one trade whose amounts sum to
					// more than zero. GTC gets no exception here, so an unfilled GTC sell goes
					// through the retry path.
					if (orderResult.getResultingTrades().size() > 0 && orderResult.getResultingTrades().stream()
							.mapToDouble(t -> t.getAmount().doubleValue()).sum() > 0) {
						logger.info(String.format(Locale.US, "Get order information -- %s", orderResult));

						position.setCurrencyPair(currencyPair);

						// The total current value and old balance come from the position unless
						// cached order data exists, in which case its values are used. The history
						// returned by logSellPosition is the one a reversal is started from.
						double tcv = position.getTCV();
						double oldBalance = position.getOldBalance();
						if (orderResultData != null) {
							tcv = orderResultData.getTcv();
							oldBalance = orderResultData.getBalanceActiveMarket();
						}
						PositionHistoryEntity positionHistory = runnerHelper.logSellPosition(
								position, configSection,
								orderResult, oldBalance, tcv);
						if (orderResultData != null) {
							// Scale-out and stop-loss scale-out counters are raised on the cached
							// sell entity when the key of the matching result is true.
							if (orderResultData.getSoResult() != null && orderResultData.getSoResult().getKey()) {
								orderResultData.getSellPositionEntity().setScaleoutTimes(orderResultData.getSellPositionEntity().getScaleoutTimes() + 1);
							}
							if (orderResultData.getSoSlResult() != null && orderResultData.getSoSlResult().getKey()) {
								orderResultData.getSellPositionEntity().setSlScaleoutTimes(orderResultData.getSellPositionEntity().getSlScaleoutTimes() + 1);
							}
							if (orderResultData.isStartReversal()) {
								actionService.startReversal(positionHistory);
							}
							// Signals are marked processed only when nothing is left unfilled, so
							// a partly filled sell keeps them pending.
							if (orderResult.getAmountUnfilled().compareTo(BigDecimal.ZERO) == 0) {
								orderResultData.getSignals().forEach(signal -> runnerHelper.markSignalProcessed(signal));
							}


							// After a one-second pause, the cached sell entity, which is not
							// necessarily the position found above, is renamed to the bare pair,
							// given the cached values and written back to memory and backup for
							// its source. A source other than PAIRS or DCA is not written back.
							Thread.sleep(1000);
							orderResultData.getSellPositionEntity().setCurrencyPair(currencyPair);
							orderResultData.getSellPositionEntity().setTCV(orderResultData.getTcv());
							orderResultData.getSellPositionEntity().setOldBalance(orderResultData.getBalanceActiveMarket());
							if (orderResultData.getSource().equals(StrategyKind.PAIRS)) {
								orderResultData.getSellPositionEntity().setLogType(BackupType.PAIRSBACKUP);
								orderResultData.getSellPositionEntity().setMemoryPositionLogType(PairCategory.PAIRS);
								repositoryService.saveBackupPosition(BackupType.PAIRSBACKUP, currencyPair, orderResultData.getSellPositionEntity());
								repositoryService.savePosition(PairCategory.PAIRS, orderResultData.getSellPositionEntity());
							} else if (orderResultData.getSource().equals(StrategyKind.DCA)) {
								orderResultData.getSellPositionEntity().setLogType(BackupType.DCABACKUP);
								orderResultData.getSellPositionEntity().setMemoryPositionLogType(PairCategory.DCA);
								repositoryService.saveBackupPosition(BackupType.DCABACKUP, currencyPair, orderResultData.getSellPositionEntity());
								repositoryService.savePosition(PairCategory.DCA, orderResultData.getSellPositionEntity());
							}
						}
						// Errors while reconciling bought times are caught and logged here, so a
						// recorded sell is not undone and still reaches finalization.
						try {
							PositionEntity backupDcaPosition = repositoryService.getBackupPosition(BackupType.DCABACKUP, currencyPair);
							PositionEntity memoryDcaPosition = repositoryService.getPosition(PairCategory.DCA, currencyPair);
							int orderBoughtTimes = orderResultData != null ? orderResultData.getBoughtTimes() : 0;
							if (memoryDcaPosition != null && backupDcaPosition != null) {
								logger.info("{} -- BT: {} - MBT: {} - SBT: {} -- ORDBT: {}", currencyPair, position.getBoughtTimes(),
										memoryDcaPosition.getBoughtTimes(), backupDcaPosition.getBoughtTimes(), orderBoughtTimes);

								// This loop runs while memory differs from the position, or while
								// the order data reports a larger positive count than the backup.
								// Each pass sets all copies to the largest value; for example,
								// memory 3, position 2, backup 2 and order 0 gives 3.
								while ((memoryDcaPosition.getBoughtTimes() != position.getBoughtTimes())
										|| orderBoughtTimes > 0 && orderBoughtTimes > backupDcaPosition.getBoughtTimes()
								) {
									int maxBoughtTimes = Math.max(Math.max(backupDcaPosition.getBoughtTimes(),
											Math.max(position.getBoughtTimes(), orderBoughtTimes)), memoryDcaPosition.getBoughtTimes());

									backupDcaPosition.setBoughtTimes(maxBoughtTimes);
									position.setBoughtTimes(maxBoughtTimes);
									memoryDcaPosition.setBoughtTimes(maxBoughtTimes);
									logger.info("Bought times was lost. Let's set it again to {}", maxBoughtTimes);
									CaseInsensitiveProperties hotConfig = new CaseInsensitiveProperties();
									hotConfig.put(String.format(Locale.US, "%s_DCA_set_buy_times", Util.getCoinCurrency(currencyPair)),
											String.valueOf(maxBoughtTimes));
									ApiUtil.setHotConfig(hotConfig);
									repositoryService.saveBackupPosition(BackupType.DCABACKUP, currencyPair, position);
									backupDcaPosition = repositoryService.getBackupPosition(BackupType.DCABACKUP, currencyPair);
								}
							}
						} catch (Exception ex) {
							String message = ExceptionUtils.getStackTrace(ex);
							logger.error(message);
						}
						// A sell that includes a strategy named "Manual" also adds drawdown
						// statistics.
						if (position.getSellStrategies().stream()
								.anyMatch(s -> s.getName().equalsIgnoreCase("Manual"))) {
							runnerHelper.addDrawdownStats(configSection, position);
						}
					} else {
						// Same retry counting as the buy pass: the pair's cached retry count
						// carries over between runs until it reaches maxOrderRetries.
						OrderResultData retryOrderResultData = GlobalState.orderResultDataMap.getOrDefault(
								currencyPair, new OrderResultData(configSection.equals(ConfigSection.PAIRS) ? StrategyKind.PAIRS : StrategyKind.DCA));
						if (retryOrderResultData != null && retryOrderResultData.getRetries() < maxOrderRetries) {
							retryOrderResultData.setRetries(retryOrderResultData.getRetries() + 1);
							GlobalState.orderResultDataMap.put(currencyPair, retryOrderResultData);
							retry = 1;
							// Adding a wait between retries
							Thread.sleep(1000);
						}
						if (retry == 0) {
							logger.info(String.format(Locale.US, "Get order information done -- %s", orderResult));
							if (position.getSellStrategies().stream()
									.anyMatch(s -> s.getName().equalsIgnoreCase("Manual"))) {
								EvmeRoService.addNotification(
										String.format(Locale.US, "Manual sell/close %s - Order was not filled", currencyPair));
								logger.info(String.format(Locale.US, "Manual sell/close %s - Order was not filled", currencyPair));
							}
						}
					}
					if (retry == 0) {
						finalize = true;
					}
				} else {
					finalize = true;
				}

				// Same finalization as the buy pass, except that no possible position is deleted
				// and no balance wait happens; up to 20 attempts are made, one second apart.
				if (finalize) {
					int counter = 0;
					while (true) {
						counter++;
						try {
							repositoryService.deleteOrderHistory(entity.getId());
							repositoryService.saveBackupPosition(BackupType.SELLPROCESSING,
									currencyPair + "-PROCESSING", null);
							repositoryService.removePosition(PairCategory.SELLPROCESSING,
									currencyPair + "-PROCESSING");
							repositoryService.saveBackupPosition(BackupType.DCABACKUP,
									currencyPair + "-PROCESSING", null);
							repositoryService.saveBackupPosition(BackupType.PAIRSBACKUP,
									currencyPair + "-PROCESSING", null);
							repositoryService.removePosition(PairCategory.DCA, currencyPair + "-PROCESSING");
							repositoryService.removePosition(PairCategory.PAIRS, currencyPair + "-PROCESSING");
							evmeRoService.refreshCurrency(currencyPair);
							// Bittrex and Huobi, including their US variants, wait five seconds
							// here; all other exchanges wait two.
							if (EvmeRoService.getActiveExchange().equals(Exchanges.BITTREX)
									|| EvmeRoService.getActiveExchange().equals(Exchanges.BITTREXUS)
									|| EvmeRoService.getActiveExchange().equals(Exchanges.HUOBI)
									|| EvmeRoService.getActiveExchange().equals(Exchanges.HUOBIUS)) {
								Thread.sleep(5000);
							} else {
								Thread.sleep(2000);
							}
							evmeRoService.refreshCurrency(currencyPair);
							GlobalState.orderResultDataMap.remove(currencyPair);
							TradingScheduledTasks.removeTradeHistory(currencyPair);
							// Block the currency briefly so it isnt picked up again right away
							StrategyRunnerHelper.blockCurrency(new BlockedCurrency(currencyPair, 5));
							break;
						} catch (Exception ex) {
							if (counter >= 20) {
								logger.error("Error deleting records", ex);
								break;
							}
							Thread.sleep(1000);
						}
					}
				}
			}
		} catch (Exception ex) {
			// As in the buy pass, only a data-integrity failure deletes the last row and notifies;
			// any other exception leaves the rows for the next run.
			if (ex instanceof DataIntegrityViolationException) {
				ExceptionUtils.getStackTrace(ex);
				logger.error(NestedExceptionUtils.getMostSpecificCause(ex));
				logger.error("Aborting saving of this order record");

				if (orderHistoryEntity != null) {
					repositoryService.deleteOrderHistory(orderHistoryEntity.getId());
					messagingService.sendNotice(NotificationChannel.ALL,
							"Your last sell record could not be saved. Check your bot and logs", false);
					evmeRoService.refreshCurrency(orderHistoryEntity.getCurrencyPair());
					GlobalState.orderResultDataMap.remove(orderHistoryEntity.getCurrencyPair());
					TradingScheduledTasks.removeTradeHistory(orderHistoryEntity.getCurrencyPair());
					// Block the currency briefly so it isnt picked up again right away
					StrategyRunnerHelper.blockCurrency(new BlockedCurrency(orderHistoryEntity.getCurrencyPair(), 5));
				}
			}
			logger.error(ex);
		}
	}

}
