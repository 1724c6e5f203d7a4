-- Stand-in database content: the platform-wide settings (the dictionary, NC and traffic tables are in
-- sample-network.sql). Loaded into a new database by com.valvalia.standin.StandInDatabase through the
-- Oracle stand-in, so this is plain SQL for H2 in Oracle mode.
-- Format: a statement ends with ';' at the end of a line; lines starting with '--' are comments.

-- Platform settings, one row per setting.
CREATE TABLE wm_platform_settings (
	setting_name VARCHAR2(64) PRIMARY KEY,
	setting_value VARCHAR2(256)
);

-- The first day of the week, a java.util.Calendar day: 1 Sunday, 2 Monday ... 7 Saturday.
INSERT INTO wm_platform_settings (setting_name, setting_value) VALUES ('FIRST_DAY_OF_WEEK', '2');
