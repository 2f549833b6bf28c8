DELETE FROM sys_task_job;
DELETE FROM sys_task_log;
DELETE FROM sys_task_detail;
INSERT INTO sys_task_job (name, schedule, actuator, status) VALUES ('startup', 'INTERVAL:60', 'BEAN:TestPrintTask', 'ENABLED');
