/*
 * Gives the card framework a factory that wraps one connected Card and hands out a
 * CacSmartcardService on the card's basic channel. The card given to the constructor is kept in a
 * protected field so that subclasses can build other services on the same card, and disconnect
 * releases that card.
 */
package jp.co.beltelio.xcp.smartcardservice.USG.cac;

import jp.co.beltelio.xcp.smartcardio.Card;
import jp.co.beltelio.xcp.smartcardio.CardException;
import jp.co.beltelio.xcp.smartcardservice.SmartCardException;
import jp.co.beltelio.xcp.smartcardservice.SmartCardService;
import jp.co.beltelio.xcp.smartcardservice.SmartCardServiceFactorySpi;

/**
 * {@link CacSmartcardService}を返す{@link jp.co.beltelio.xcp.smartcardservice.SmartCardServiceFactorySpi}デフォルト実装です。<br/>
 * このクラスをそのままの形で使うことは稀です。<br/>
 * 実際に使用する場合は、{@link #getSmartCardServices()}をオーバーライドし適したSmartCardServiceを返すようにしてください。
 */
public class CacSmartcardServiceFactorySpi extends SmartCardServiceFactorySpi
{
	/** ターゲットとなるカード */
	protected Card targetCard = null;

	/**
	 * {@link SmartCardServiceFactorySpi}デフォルト実装のインスタンスを生成します。
	 * @param target ターゲットとするカード
	 */
	public CacSmartcardServiceFactorySpi(Object target)
	{
		// Any non-Card target leaves targetCard null, and later disconnect or getSmartCardServices
		// calls then fail with NullPointerException.
		if (target instanceof Card) {
			targetCard = (Card) target;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void disconnect(boolean reset) throws SmartCardException
	{
		try {
			targetCard.disconnect(reset);
		} catch (CardException ce) {
			// CardException is wrapped so that callers see only SmartCardException.
			throw new SmartCardException(ce);
		}
	}

	/**
	 * {@inheritDoc}<br/>
	 * このメソッドはオーバーライドすることを前提に設計している。
	 */
	public SmartCardService[] getSmartCardServices() throws SmartCardException
	{
		// Each call builds a new service object over the card's basic channel.
		return new SmartCardService[] {new CacSmartcardService(targetCard.getBasicChannel())};
	}

}
