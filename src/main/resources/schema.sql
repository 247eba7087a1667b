-- Tables that the raw SQL of the screens reads and that no entity definition (entities/*.json) holds.
-- Run when the database is first opened, after the entity tables are created.

-- runtime statistics per period: SuccessRateCardFormPlugin (API calls, message bytes)
CREATE TABLE IF NOT EXISTS t_iscb_runtime_stat (
	fid BIGINT PRIMARY KEY,
	fcreated_time TIMESTAMP,
	fapi_total_count INT DEFAULT 0,
	fapi_failed_count INT DEFAULT 0,
	fmq_published_bytes BIGINT DEFAULT 0,
	fmq_consumed_bytes BIGINT DEFAULT 0
);

-- result of the check of large service flow logs: CheckSFBigLogsFormPlugin
CREATE TABLE IF NOT EXISTS t_isc_check_log (
	fid BIGINT PRIMARY KEY,
	fcontent CLOB,
	fcreatedate TIMESTAMP
);

-- health report: HealthReportUtil (HealthReportCardFormPlugin)
CREATE TABLE IF NOT EXISTS t_isc_res_check_list (
	fid BIGINT PRIMARY KEY,
	fcheck_number VARCHAR
);

CREATE TABLE IF NOT EXISTS t_isc_res_check_result (
	fid BIGINT PRIMARY KEY,
	frisk_number VARCHAR
);

-- event-trigger logs of the connections (state F = failed): EventFailTotalUtil (FocusViewCardFormPlugin)
CREATE TABLE IF NOT EXISTS t_isc_con_evt_log (
	fid BIGINT PRIMARY KEY,
	fdblink BIGINT,
	fstate VARCHAR,
	fcreated_time TIMESTAMP
);

-- environment variables of the platform and the names of their simple value types: FixedValueSelectorFormPlugin
CREATE TABLE IF NOT EXISTS t_isc_evn_variable (
	fid BIGINT PRIMARY KEY,
	fnumber VARCHAR,
	fname VARCHAR,
	fdescription VARCHAR,
	fis_array CHAR(1) DEFAULT '0',
	fvalue VARCHAR,
	ftype BIGINT
);

CREATE TABLE IF NOT EXISTS t_isc_type_simple_value_l (
	fid BIGINT,
	flocaleid VARCHAR,
	fname VARCHAR,
	PRIMARY KEY (fid, flocaleid)
);
-- the host's parameters of each application (stand-in kd.bos.servicehelper.parameter.SystemParamServiceHelper)
CREATE TABLE IF NOT EXISTS t_bos_app_param (fappid VARCHAR(50), fkey VARCHAR(100), fvalue VARCHAR(4000), PRIMARY KEY (fappid, fkey));

-- the host's form metadata (route sys.meta): forms published from third-party APIs are children of
-- the form isc_cn_config (fparentid): ConnectionTypeListPlugin
CREATE TABLE IF NOT EXISTS t_meta_formdesign (
	fid VARCHAR(36) PRIMARY KEY,
	fnumber VARCHAR(100),
	fparentid VARCHAR(36)
);

-- the one user of the host's request context (RequestContext: user 1, administrator)
MERGE INTO t_sec_user (fid, fnumber, fname, fusername) KEY (fid) VALUES (1, 'administrator', 'administrator', 'administrator');

-- the host's attachments of a row's attachment panels (stand-in kd.bos.servicehelper.AttachmentServiceHelper)
CREATE TABLE IF NOT EXISTS t_bos_attachment (
	fformid VARCHAR(100),
	finterid VARCHAR(36),
	fattachmentpanel VARCHAR(100),
	fseq INT,
	fuid VARCHAR(100),
	fname VARCHAR(255),
	furl VARCHAR(1000),
	fsize BIGINT
);

-- health check (kd.isc.iscb.platform.core.rc.Util): the resource each risk found, and the record of the last check
ALTER TABLE t_isc_res_check_result ADD COLUMN IF NOT EXISTS fentity VARCHAR;
ALTER TABLE t_isc_res_check_result ADD COLUMN IF NOT EXISTS fres_id BIGINT;
CREATE TABLE IF NOT EXISTS t_isc_res_check_record (
	fkey VARCHAR(100) PRIMARY KEY,
	fvalue VARCHAR(4000)
);
