// Stand-in for the AR/AP common module: prepayment freeze on refund-and-renote
package kd.fi.arapcommon.service.freeze;

public class RefundAndRenoteFreezeService extends AbstractFinApPrePayFreezeService {
}
