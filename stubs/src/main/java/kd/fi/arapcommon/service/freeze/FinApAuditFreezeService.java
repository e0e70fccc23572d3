// Stand-in for the AR/AP common module: prepayment freeze when AP bills are audited
package kd.fi.arapcommon.service.freeze;

public class FinApAuditFreezeService extends AbstractFinApPrePayFreezeService {
}
