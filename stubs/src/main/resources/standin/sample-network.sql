-- Stand-in database content: the platform's data dictionary, the name mangler's table, the loaded-data
-- table and a small sample network with three days of 15-minute traffic (H2, Oracle mode).
-- Loaded by com.valvalia.standin.StandInDatabase after platform.sql. Statements end with a semicolon at
-- the end of a line.
--
-- SAMPLE NETWORK (other tests depend on it)
--   Entities (wmn_entity):
--     id 1 BSC   NC table NC_BSC  (nc_id, bsc_fdn, timestamp, endstamp, vendor_id)    parent none
--     id 2 CELL  NC table NC_CELL (nc_id, cell_fdn, bsc_fdn, timestamp, endstamp, vendor_id)
--                parent BSC, path column NC_CELL.bsc_fdn = NC_BSC.bsc_fdn
--   Instances: NC_BSC  101 BSC-1, 102 BSC-2
--              NC_CELL 1001 CELL-1 and 1002 CELL-2 (under BSC-1), 1003 CELL-3 and 1004 CELL-4 (under BSC-2)
--   Traffic tables (time series): CELL_TAB and BSC_TAB with instance_id, tstamp, measurement_seconds (900),
--     the entity key column (cell_fdn or bsc_fdn) and one column per peg, named by the peg's UUID.
--     Peg busy hour tables CELL_DBH/_WBH/_MBH and BSC_DBH/_WBH/_MBH.
--     They have no staging (_LTM) tables: SBH adds entity columns to a variant-0 busy hour table of
--     the same name, and a staging table would not follow them.
--   Fields (wmd_dict_name, field id, group, aggregation, vendor, UUID = traffic column, source):
--     CELL 101 call_attempts    PEG   SUM vendor 1  TP_CELL_ATT  {&call_attempts}
--     CELL 102 call_drops       PEG   SUM vendor 1  TP_CELL_DRP  {&call_drops}
--     CELL 103 tch_traffic      PEG   AVG vendor 1  TP_CELL_TCH  {&tch_traffic}
--     CELL 104 drop_rate        PCALC AVG vendor 0  TP_CELL_DRR  {&call_drops}*100/{&call_attempts}
--     CELL 105 successful_calls UDC   SUM vendor 0  (no UUID)    {&call_attempts}-{&call_drops}
--     CELL 106 cell_peak_calls  UDC   SUM vendor 0  (no UUID)    {&call_attempts}*1, made by the SBH CELL_PEAK
--     BSC  201 paging_requests  PEG   SUM vendor 1  TP_BSC_PAG   {&paging_requests}
--     BSC  202 cpu_load         PEG   AVG vendor 1  TP_BSC_CPU   {&cpu_load}
--   Vendors: 1 Acme Radio. No secondary keys, no trend functions.
--   Traffic: 2024-03-04, 2024-03-05, 2024-03-06 (day d = 0, 1, 2), every 15 minutes, every instance.
--     CELL-i (nc_id 1000+i): call_attempts per quarter = 10 + hour, plus 100*i in the hour 8 + 2*i + d
--       (so an hour sums to 4 * (10 + hour), and the busy hour adds 400 * i: CELL-1 on 03-04 10:00 = 480)
--       call_drops per quarter = 1, 2, 3, 4 (10 an hour), tch_traffic = call_attempts * 0.1
--     BSC-j (nc_id 100+j): paging_requests per quarter = 20 + hour, plus 200 in the hour 6 + 3*j + d
--       cpu_load = 30 + hour, plus 40 in that hour
--   Busiest hour (MAX) per instance on 03-04 / 03-05 / 03-06:
--     call_attempts    CELL-1 10/11/12, CELL-2 12/13/14, CELL-3 14/15/16, CELL-4 16/17/18
--     call_attempts rolled up to BSC (sum of its cells): BSC-1 12/13/14, BSC-2 16/17/18
--     paging_requests  BSC-1 9/10/11, BSC-2 12/13/14
--     Next busiest: hours 23 then 22 for every cell and for paging_requests; for the BSC rollup the
--     other cell's peak hour (BSC-1 10/11/12, BSC-2 14/15/16), then 23.
--     drop_rate (MAX) is highest at hour 0, and lowest (MIN) in the busiest call_attempts hour.
--   DA_LOADED_TABLES (table_id, entity_id, nc_key, data_start, data_end, loaded_time, percentage): one row
--     per traffic table (11 BSC_TAB, 12 CELL_TAB) and day, data_start 00:00, data_end next day 00:00,
--     loaded next day 01:00, 100 percent.
--   A UDC's column is its mangled name, kept in vmm_name_mangling: successful_calls -> SUCCESSFUL_CALLS.
--   SBH KPIs provisioned later get ids from 10000 (wmd_field_id_seq), new tables from 1000.

-- Data dictionary ---------------------------------------------------------------------------------

CREATE TABLE wmn_entity (
	entity_id NUMBER(10) PRIMARY KEY,
	entity_name VARCHAR2(64) NOT NULL,
	parent_entity_id NUMBER(10),
	ent_table VARCHAR2(30) NOT NULL,
	fdn_attr VARCHAR2(64) NOT NULL,
	parent_attr VARCHAR2(64)
);

-- table_type: T = time series (traffic), B = busy hour table
CREATE TABLE wmd_dict_table (
	table_id NUMBER(10) PRIMARY KEY,
	table_name VARCHAR2(30) NOT NULL,
	entity_id NUMBER(10) NOT NULL,
	table_type CHAR(1) NOT NULL
);

-- stored fields: the columns of the dictionary tables
CREATE TABLE wmd_dict_field (
	field_id NUMBER(10) PRIMARY KEY,
	table_id NUMBER(10) NOT NULL,
	field_name VARCHAR2(256) NOT NULL,
	column_name VARCHAR2(64) NOT NULL
);

CREATE TABLE wmd_field_group (
	field_group_id NUMBER(10) PRIMARY KEY,
	field_group_short VARCHAR2(16) NOT NULL
);

-- named (calculated) fields: pegs, pcalcs, udcs and the SBH KPIs
CREATE TABLE wmd_dict_name (
	entity_id NUMBER(10) NOT NULL,
	field_id NUMBER(10) PRIMARY KEY,
	name VARCHAR2(256) NOT NULL
);

CREATE TABLE wmd_field_def (
	field_id NUMBER(10) PRIMARY KEY,
	field_group_id NUMBER(10) NOT NULL,
	source VARCHAR2(2000) NOT NULL,
	aggregation VARCHAR2(16) NOT NULL,
	data_type VARCHAR2(16) NOT NULL,
	vendor_id NUMBER(10) DEFAULT 0 NOT NULL,
	sbh_definition_name VARCHAR2(256)
);

-- field_type C = the child is a stored column (wmd_dict_field)
CREATE TABLE wmd_dict_field_depend (
	parent_field_id NUMBER(10) NOT NULL,
	child_field_id NUMBER(10) NOT NULL,
	is_udc NUMBER(1) NOT NULL,
	field_type CHAR(1) NOT NULL
);

CREATE TABLE wmd_dict_table_secondary_keys (
	table_id NUMBER(10) NOT NULL,
	secondary_field_order NUMBER(10) NOT NULL,
	field_name VARCHAR2(64) NOT NULL,
	entity_id NUMBER(10) NOT NULL
);

CREATE TABLE vmm_tp_field_mapping (
	field_id NUMBER(10) NOT NULL,
	uuid VARCHAR2(64) NOT NULL
);

CREATE TABLE wm_vendor (
	vendor_id NUMBER(10) PRIMARY KEY,
	vendor_name VARCHAR2(64) NOT NULL
);

CREATE TABLE wmd_trend_function (
	field_id NUMBER(10) NOT NULL,
	function_name VARCHAR2(64) NOT NULL
);

CREATE SEQUENCE wmd_field_id_seq START WITH 10000;

CREATE SEQUENCE wmd_table_id_seq START WITH 1000;

-- Name mangler (com.valvalia.util.mangler.DefaultSQLPersister) -----------------------------------

CREATE TABLE vmm_name_mangling (
	context VARCHAR2(128) NOT NULL,
	full_name VARCHAR2(512) NOT NULL,
	mangled_name VARCHAR2(30) NOT NULL,
	PRIMARY KEY (context, full_name)
);

-- Loaded data (PopulateLoadedData inserts all 7 columns by position) ------------------------------

CREATE TABLE da_loaded_tables (
	table_id NUMBER(10),
	entity_id NUMBER(10),
	nc_key VARCHAR2(64),
	data_start DATE,
	data_end DATE,
	loaded_time DATE,
	percentage NUMBER
);

-- Dictionary content ------------------------------------------------------------------------------

INSERT INTO wm_vendor VALUES (1, 'Acme Radio');

INSERT INTO wmn_entity VALUES (1, 'BSC', NULL, 'NC_BSC', 'bsc_fdn', NULL);
INSERT INTO wmn_entity VALUES (2, 'CELL', 1, 'NC_CELL', 'cell_fdn', 'bsc_fdn');

INSERT INTO wmd_field_group VALUES (1, 'PEG');
INSERT INTO wmd_field_group VALUES (2, 'PCALC');
INSERT INTO wmd_field_group VALUES (3, 'UDC');
INSERT INTO wmd_field_group VALUES (11, 'DSBHD');
INSERT INTO wmd_field_group VALUES (12, 'DSBHV');
INSERT INTO wmd_field_group VALUES (13, 'WSBHD');
INSERT INTO wmd_field_group VALUES (14, 'WSBHV');
INSERT INTO wmd_field_group VALUES (15, 'MSBHD');
INSERT INTO wmd_field_group VALUES (16, 'MSBHV');

INSERT INTO wmd_dict_table VALUES (11, 'BSC_TAB', 1, 'T');
INSERT INTO wmd_dict_table VALUES (12, 'CELL_TAB', 2, 'T');

INSERT INTO wmd_dict_field VALUES (501, 12, 'call_attempts', 'TP_CELL_ATT');
INSERT INTO wmd_dict_field VALUES (502, 12, 'call_drops', 'TP_CELL_DRP');
INSERT INTO wmd_dict_field VALUES (503, 12, 'tch_traffic', 'TP_CELL_TCH');
INSERT INTO wmd_dict_field VALUES (511, 11, 'paging_requests', 'TP_BSC_PAG');
INSERT INTO wmd_dict_field VALUES (512, 11, 'cpu_load', 'TP_BSC_CPU');

INSERT INTO wmd_dict_name VALUES (2, 101, 'call_attempts');
INSERT INTO wmd_dict_name VALUES (2, 102, 'call_drops');
INSERT INTO wmd_dict_name VALUES (2, 103, 'tch_traffic');
INSERT INTO wmd_dict_name VALUES (2, 104, 'drop_rate');
INSERT INTO wmd_dict_name VALUES (2, 105, 'successful_calls');
INSERT INTO wmd_dict_name VALUES (2, 106, 'cell_peak_calls');
INSERT INTO wmd_dict_name VALUES (1, 201, 'paging_requests');
INSERT INTO wmd_dict_name VALUES (1, 202, 'cpu_load');

INSERT INTO wmd_field_def VALUES (101, 1, '{&call_attempts}', 'SUM', 'NUMBER', 1, NULL);
INSERT INTO wmd_field_def VALUES (102, 1, '{&call_drops}', 'SUM', 'NUMBER', 1, NULL);
INSERT INTO wmd_field_def VALUES (103, 1, '{&tch_traffic}', 'AVG', 'NUMBER', 1, NULL);
INSERT INTO wmd_field_def VALUES (104, 2, '{&call_drops}*100/{&call_attempts}', 'AVG', 'NUMBER', 0, NULL);
INSERT INTO wmd_field_def VALUES (105, 3, '{&call_attempts}-{&call_drops}', 'SUM', 'NUMBER', 0, NULL);
INSERT INTO wmd_field_def VALUES (106, 3, '{&call_attempts}*1', 'SUM', 'NUMBER', 0, 'CELL_PEAK');
INSERT INTO wmd_field_def VALUES (201, 1, '{&paging_requests}', 'SUM', 'NUMBER', 1, NULL);
INSERT INTO wmd_field_def VALUES (202, 1, '{&cpu_load}', 'AVG', 'NUMBER', 1, NULL);

INSERT INTO vmm_tp_field_mapping VALUES (101, 'TP_CELL_ATT');
INSERT INTO vmm_tp_field_mapping VALUES (102, 'TP_CELL_DRP');
INSERT INTO vmm_tp_field_mapping VALUES (103, 'TP_CELL_TCH');
INSERT INTO vmm_tp_field_mapping VALUES (104, 'TP_CELL_DRR');
INSERT INTO vmm_tp_field_mapping VALUES (201, 'TP_BSC_PAG');
INSERT INTO vmm_tp_field_mapping VALUES (202, 'TP_BSC_CPU');

INSERT INTO wmd_dict_field_depend VALUES (104, 501, 0, 'C');
INSERT INTO wmd_dict_field_depend VALUES (104, 502, 0, 'C');
INSERT INTO wmd_dict_field_depend VALUES (105, 501, 1, 'C');
INSERT INTO wmd_dict_field_depend VALUES (105, 502, 1, 'C');
INSERT INTO wmd_dict_field_depend VALUES (106, 501, 1, 'C');

-- Network configuration ---------------------------------------------------------------------------

CREATE TABLE nc_bsc (
	nc_id NUMBER(10) PRIMARY KEY,
	bsc_fdn VARCHAR2(64) NOT NULL,
	timestamp DATE NOT NULL,
	endstamp DATE NOT NULL,
	vendor_id NUMBER(10) NOT NULL
);

CREATE TABLE nc_cell (
	nc_id NUMBER(10) PRIMARY KEY,
	cell_fdn VARCHAR2(64) NOT NULL,
	bsc_fdn VARCHAR2(64) NOT NULL,
	timestamp DATE NOT NULL,
	endstamp DATE NOT NULL,
	vendor_id NUMBER(10) NOT NULL
);

INSERT INTO nc_bsc VALUES (101, 'BSC-1', DATE '2000-01-01', DATE '2100-01-01', 1);
INSERT INTO nc_bsc VALUES (102, 'BSC-2', DATE '2000-01-01', DATE '2100-01-01', 1);

INSERT INTO nc_cell VALUES (1001, 'CELL-1', 'BSC-1', DATE '2000-01-01', DATE '2100-01-01', 1);
INSERT INTO nc_cell VALUES (1002, 'CELL-2', 'BSC-1', DATE '2000-01-01', DATE '2100-01-01', 1);
INSERT INTO nc_cell VALUES (1003, 'CELL-3', 'BSC-2', DATE '2000-01-01', DATE '2100-01-01', 1);
INSERT INTO nc_cell VALUES (1004, 'CELL-4', 'BSC-2', DATE '2000-01-01', DATE '2100-01-01', 1);

-- Traffic and peg busy hour tables ----------------------------------------------------------------

CREATE TABLE cell_tab (
	instance_id NUMBER(10) NOT NULL,
	tstamp DATE NOT NULL,
	measurement_seconds NUMBER(10),
	cell_fdn VARCHAR2(64) NOT NULL,
	tp_cell_att NUMBER,
	tp_cell_drp NUMBER,
	tp_cell_tch NUMBER
);

CREATE TABLE bsc_tab (
	instance_id NUMBER(10) NOT NULL,
	tstamp DATE NOT NULL,
	measurement_seconds NUMBER(10),
	bsc_fdn VARCHAR2(64) NOT NULL,
	tp_bsc_pag NUMBER,
	tp_bsc_cpu NUMBER
);

CREATE TABLE cell_dbh (instance_id NUMBER(10), cell_fdn VARCHAR2(64), tstamp DATE, measurement_seconds NUMBER(10),
	tp_cell_att NUMBER, tp_cell_drp NUMBER, tp_cell_tch NUMBER);
CREATE TABLE cell_wbh (instance_id NUMBER(10), cell_fdn VARCHAR2(64), tstamp DATE, measurement_seconds NUMBER(10),
	tp_cell_att NUMBER, tp_cell_drp NUMBER, tp_cell_tch NUMBER);
CREATE TABLE cell_mbh (instance_id NUMBER(10), cell_fdn VARCHAR2(64), tstamp DATE, measurement_seconds NUMBER(10),
	tp_cell_att NUMBER, tp_cell_drp NUMBER, tp_cell_tch NUMBER);

CREATE TABLE bsc_dbh (instance_id NUMBER(10), bsc_fdn VARCHAR2(64), tstamp DATE, measurement_seconds NUMBER(10),
	tp_bsc_pag NUMBER, tp_bsc_cpu NUMBER);
CREATE TABLE bsc_wbh (instance_id NUMBER(10), bsc_fdn VARCHAR2(64), tstamp DATE, measurement_seconds NUMBER(10),
	tp_bsc_pag NUMBER, tp_bsc_cpu NUMBER);
CREATE TABLE bsc_mbh (instance_id NUMBER(10), bsc_fdn VARCHAR2(64), tstamp DATE, measurement_seconds NUMBER(10),
	tp_bsc_pag NUMBER, tp_bsc_cpu NUMBER);

-- d = day (0..2), h = hour, q = quarter of the hour; CELL-i has nc_id 1000 + i, BSC-j has nc_id 100 + j
INSERT INTO cell_tab (instance_id, tstamp, measurement_seconds, cell_fdn, tp_cell_att, tp_cell_drp, tp_cell_tch)
SELECT c.nc_id, DATEADD('MINUTE', 60 * h.X + 15 * q.X, DATEADD('DAY', d.X, TIMESTAMP '2024-03-04 00:00:00')), 900,
	c.cell_fdn,
	10 + h.X + CASE WHEN h.X = 8 + 2 * (c.nc_id - 1000) + d.X THEN 100 * (c.nc_id - 1000) ELSE 0 END,
	1 + q.X,
	(10 + h.X + CASE WHEN h.X = 8 + 2 * (c.nc_id - 1000) + d.X THEN 100 * (c.nc_id - 1000) ELSE 0 END) * 0.1
FROM nc_cell c, SYSTEM_RANGE(0, 2) d, SYSTEM_RANGE(0, 23) h, SYSTEM_RANGE(0, 3) q;

INSERT INTO bsc_tab (instance_id, tstamp, measurement_seconds, bsc_fdn, tp_bsc_pag, tp_bsc_cpu)
SELECT b.nc_id, DATEADD('MINUTE', 60 * h.X + 15 * q.X, DATEADD('DAY', d.X, TIMESTAMP '2024-03-04 00:00:00')), 900,
	b.bsc_fdn,
	20 + h.X + CASE WHEN h.X = 6 + 3 * (b.nc_id - 100) + d.X THEN 200 ELSE 0 END,
	30 + h.X + CASE WHEN h.X = 6 + 3 * (b.nc_id - 100) + d.X THEN 40 ELSE 0 END
FROM nc_bsc b, SYSTEM_RANGE(0, 2) d, SYSTEM_RANGE(0, 23) h, SYSTEM_RANGE(0, 3) q;

INSERT INTO da_loaded_tables (table_id, entity_id, nc_key, data_start, data_end, loaded_time, percentage)
SELECT t.table_id, t.entity_id, 'Key', DATEADD('DAY', d.X, TIMESTAMP '2024-03-04 00:00:00'),
	DATEADD('DAY', d.X + 1, TIMESTAMP '2024-03-04 00:00:00'),
	DATEADD('HOUR', 1, DATEADD('DAY', d.X + 1, TIMESTAMP '2024-03-04 00:00:00')), 100
FROM wmd_dict_table t, SYSTEM_RANGE(0, 2) d
WHERE t.table_type = 'T';
