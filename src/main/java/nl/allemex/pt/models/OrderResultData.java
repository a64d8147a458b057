package nl.allemex.pt.models;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.allemex.pt.entities.NewPossiblePositionEntity;
import nl.allemex.pt.entities.PositionEntity;
import nl.allemex.pt.entities.ReversalPositionEntity;
import nl.allemex.pt.entities.TradeSignalEntity;
import nl.allemex.pt.interfaces.ILogBuyPosition;
import nl.allemex.pt.utils.types.StrategyKind;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.apache.commons.lang3.tuple.Pair;

/**
 * What a runner knew when it placed an order, kept until the order processor handles the fill.
 * Pairs are stored as ImmutablePair so that a backup written as JSON can be read back.
 */
public class OrderResultData {
    private StrategyKind source;
    private PositionEntity buyPositionEntity;
    private NewPossiblePositionEntity newBuyPositionEntity;
    private PositionEntity sellPositionEntity;
    private ReversalPositionEntity reversalPositionEntity;
    private List<TradeSignalEntity> signals = new ArrayList<>();
    private Map<String, String> longInfos = new HashMap<>();
    private int retries;
    private int boughtTimes;
    private double prevBalance;
    private double balanceActiveMarket;
    private double tcv;
    private double soldAmount;
    private ImmutablePair<Boolean, BigDecimal> soResult;
    private ImmutablePair<Boolean, BigDecimal> soSlResult;
    private boolean startReversal;
    private boolean buyReversalPair;
    private BigDecimal bid;
    private BigDecimal ask;
    private BigDecimal spread;
    private BigDecimal profitPercentage;
    private BigDecimal pendingAvgPrice;
    private String message;

    public OrderResultData(StrategyKind source) {
        this.source = source;
    }

    public StrategyKind getSource() {
        return source;
    }

    /**
     * The position of a DCA buy, or else the possible position of an initial buy.
     */
    public ILogBuyPosition getBuyPositionEntity() {
        return buyPositionEntity != null ? buyPositionEntity : newBuyPositionEntity;
    }

    public void setBuyPositionEntity(PositionEntity buyPositionEntity) {
        this.buyPositionEntity = buyPositionEntity;
    }

    public void setNewBuyPositionEntity(NewPossiblePositionEntity newBuyPositionEntity) {
        this.newBuyPositionEntity = newBuyPositionEntity;
    }

    public PositionEntity getSellPositionEntity() {
        return sellPositionEntity;
    }

    public void setSellPositionEntity(PositionEntity sellPositionEntity) {
        this.sellPositionEntity = sellPositionEntity;
    }

    public ReversalPositionEntity getReversalPositionEntity() {
        return reversalPositionEntity;
    }

    public void setReversalPositionEntity(ReversalPositionEntity reversalPositionEntity) {
        this.reversalPositionEntity = reversalPositionEntity;
    }

    public List<TradeSignalEntity> getSignals() {
        return signals;
    }

    public void addSignal(TradeSignalEntity signal) {
        signals.add(signal);
    }

    public Map<String, String> getLongInfos() {
        return longInfos;
    }

    public int getRetries() {
        return retries;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public int getBoughtTimes() {
        return boughtTimes;
    }

    public void setBoughtTimes(int boughtTimes) {
        this.boughtTimes = boughtTimes;
    }

    public double getPrevBalance() {
        return prevBalance;
    }

    public void setPrevBalance(double prevBalance) {
        this.prevBalance = prevBalance;
    }

    public double getBalanceActiveMarket() {
        return balanceActiveMarket;
    }

    public void setBalanceActiveMarket(double balanceActiveMarket) {
        this.balanceActiveMarket = balanceActiveMarket;
    }

    public double getTcv() {
        return tcv;
    }

    public void setTcv(double tcv) {
        this.tcv = tcv;
    }

    public void setSoldAmount(double soldAmount) {
        this.soldAmount = soldAmount;
    }

    public Pair<Boolean, BigDecimal> getSoResult() {
        return soResult;
    }

    public void setSoResult(Pair<Boolean, BigDecimal> soResult) {
        this.soResult = soResult == null ? null : ImmutablePair.of(soResult.getKey(), soResult.getValue());
    }

    public Pair<Boolean, BigDecimal> getSoSlResult() {
        return soSlResult;
    }

    public void setSoSlResult(Pair<Boolean, BigDecimal> soSlResult) {
        this.soSlResult = soSlResult == null ? null : ImmutablePair.of(soSlResult.getKey(), soSlResult.getValue());
    }

    public boolean isStartReversal() {
        return startReversal;
    }

    public void setStartReversal(boolean startReversal) {
        this.startReversal = startReversal;
    }

    public boolean isBuyReversalPair() {
        return buyReversalPair;
    }

    public void setBuyReversalPair(boolean buyReversalPair) {
        this.buyReversalPair = buyReversalPair;
    }

    public BigDecimal getBid() {
        return bid;
    }

    public void setBid(BigDecimal bid) {
        this.bid = bid;
    }

    public BigDecimal getAsk() {
        return ask;
    }

    public void setAsk(BigDecimal ask) {
        this.ask = ask;
    }

    public BigDecimal getSpread() {
        return spread;
    }

    public void setSpread(BigDecimal spread) {
        this.spread = spread;
    }

    public BigDecimal getProfitPercentage() {
        return profitPercentage;
    }

    public void setProfitPercentage(BigDecimal profitPercentage) {
        this.profitPercentage = profitPercentage;
    }

    public BigDecimal getPendingAvgPrice() {
        return pendingAvgPrice;
    }

    public void setPendingAvgPrice(BigDecimal pendingAvgPrice) {
        this.pendingAvgPrice = pendingAvgPrice;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
