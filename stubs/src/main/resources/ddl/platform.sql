-- Platform tables of the host (the Cosmic platform's own storage)
-- system parameters: fdata is a JSON object param -> value per application and organisation
CREATE TABLE IF NOT EXISTS t_bas_sysparameter (fid BIGINT, forgid BIGINT, fappid VARCHAR, fdata VARCHAR);
-- bill type parameters: fdata is the JSON of the parameter entity
CREATE TABLE IF NOT EXISTS t_bas_billtypeparameter (fformid VARCHAR, fbilltypeid BIGINT, fdata VARCHAR);
-- BOTP: table ids of entity headers (fentitykey = entity number) and entries
CREATE TABLE IF NOT EXISTS t_botp_tabledefine (ftableid BIGINT PRIMARY KEY, fentitynumber VARCHAR, fentitykey VARCHAR);
-- BOTP links: a source row (entity, entry key, bill id, entry id) -> a target row; fwriteback: the JSON of what the target
-- row wrote back onto the source row by the pair's write-back rule
CREATE TABLE IF NOT EXISTS t_botp_link (fid BIGINT, fsentity VARCHAR, fsentrykey VARCHAR, fsbillid BIGINT, fsentryid BIGINT,
    ftentity VARCHAR, ftentrykey VARCHAR, ftbillid BIGINT, ftentryid BIGINT, fwriteback VARCHAR);
-- application operation log
CREATE TABLE IF NOT EXISTS t_bas_applog (fid BIGINT, fbizappid VARCHAR, fbizobjid VARCHAR, fopname VARCHAR,
    fopdescription VARCHAR, fuserid BIGINT, forgid BIGINT, fopdate TIMESTAMP);
-- business rules registered on entity operations
CREATE TABLE IF NOT EXISTS t_bas_opbizruleset (fentitynumber VARCHAR, fbizruleid VARCHAR, foperation VARCHAR);
-- currency conversion: whether the rate from one currency to another is quoted indirectly ('1'), from a date on
CREATE TABLE IF NOT EXISTS t_bas_rateconversion (fsrccurrencyid BIGINT, fdestcurrencyid BIGINT, findirect CHAR(1),
    fbegindate TIMESTAMP);
-- code rules: the last running bill number per entity
CREATE TABLE IF NOT EXISTS t_kd_coderule (fentity VARCHAR PRIMARY KEY, fno BIGINT);
