/*
 * Reuses the CAC factory's card handling, including the constructor's Card check and disconnect,
 * but hands out OldCacSmartcardService instead.
 */
package jp.co.beltelio.xcp.smartcardservice.USG.cac;

import jp.co.beltelio.xcp.smartcardservice.SmartCardException;
import jp.co.beltelio.xcp.smartcardservice.SmartCardService;

/**
 * {@link OldCacSmartcardService}を返す{@link jp.co.beltelio.xcp.smartcardservice.SmartCardServiceFactorySpi}デフォルト実装です。<br/>
 * このクラスをそのままの形で使うことは稀です。<br/>
 * 実際に使用する場合は、{@link #getSmartCardServices()}をオーバーライドし適したSmartCardServiceを返すようにしてください。
 */
public class OldCacSmartcardServiceFactorySpi extends CacSmartcardServiceFactorySpi
{
	/**
	 * {@link jp.co.beltelio.xcp.smartcardservice.SmartCardServiceFactorySpi}デフォルト実装のインスタンスを生成します。
	 * @param target ターゲットとするカード
	 */
	public OldCacSmartcardServiceFactorySpi(Object target)
	{
		super(target);
	}

	/**
	 * {@inheritDoc}<br/>
	 * このメソッドはオーバーライドすることを前提に設計している。
	 */
	@Override
	public SmartCardService[] getSmartCardServices() throws SmartCardException
	{
		// The protected constructor is reachable because this class is in the same package as the
		// service, and each call creates a new service on the basic channel.
		return new SmartCardService[] {new OldCacSmartcardService(targetCard.getBasicChannel())};
	}

}
