// Stand-in for the AR/AP common module: prepayment freeze when a payment succeeds
package kd.fi.arapcommon.service.freeze;

public class ConfirmPayFreezeService extends AbstractFinApPrePayFreezeService {
}
