CREATE TABLE IF NOT EXISTS sys_task_job (
    id BIGINT NOT NULL AUTO_INCREMENT,
    name VARCHAR(100) NOT NULL,
    group_name VARCHAR(100),
    schedule VARCHAR(200),
    actuator VARCHAR(500) NOT NULL,
    param TEXT,
    status VARCHAR(20),
    instruction VARCHAR(20),
    start_time DATETIME,
    expire_time DATETIME,
    env_name VARCHAR(100),
    hostname VARCHAR(100),
    create_time DATETIME,
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS sys_task_log (
    id VARCHAR(64) NOT NULL,
    task_id BIGINT,
    name VARCHAR(100),
    create_time DATETIME,
    actuator VARCHAR(500),
    schedule VARCHAR(200),
    param TEXT,
    run_time_start DATETIME,
    run_time_end DATETIME,
    run_status VARCHAR(20),
    run_remarks TEXT,
    run_env_name VARCHAR(200),
    run_hostname VARCHAR(200),
    log_path VARCHAR(500),
    PRIMARY KEY (id)
);

CREATE TABLE IF NOT EXISTS sys_task_detail (
    id VARCHAR(64) NOT NULL,
    detail LONGTEXT,
    PRIMARY KEY (id)
);
