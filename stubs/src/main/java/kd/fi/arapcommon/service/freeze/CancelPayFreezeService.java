// Stand-in for the AR/AP common module: prepayment freeze when a payment is cancelled
package kd.fi.arapcommon.service.freeze;

public class CancelPayFreezeService extends AbstractFinApPrePayFreezeService {
}
