// Stand-in for the AR/AP common module: prepayment freeze when a refund-and-renote is cancelled
package kd.fi.arapcommon.service.freeze;

public class CancelRefundAndRenoteUnFreezeService extends AbstractFinApPrePayFreezeService {
}
