/*
 * Spring Boot entry point that scans the framework, system and web packages and registers mappers
 * from system.mapper. It also swaps in a SQL script initializer that logs a failed table-creation
 * script instead of letting that error stop startup.
 */
package web;

import java.nio.charset.Charset;
import java.util.List;

import javax.sql.DataSource;

import org.slf4j.LoggerFactory;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.autoconfigure.sql.init.SqlDataSourceScriptDatabaseInitializer;
import org.springframework.boot.autoconfigure.sql.init.SqlInitializationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.core.io.Resource;
import org.springframework.dao.DataAccessException;

import tk.mybatis.spring.annotation.MapperScan;

/**
 * 启动类
 */
@SpringBootApplication(scanBasePackages = {"framework", "system", "web"})
@MapperScan("system.mapper")
public class Application {

    public static void main(String[] args) {
        SpringApplication.run(Application.class, args);
    }

    /**
     * 启动时建表(schema.sql)；数据库连不上时照常启动，任务由 TaskStartRunner 每5秒重试加载
     */
    @Bean
    public SqlDataSourceScriptDatabaseInitializer dataSourceScriptDatabaseInitializer(DataSource dataSource, SqlInitializationProperties properties) {
        return new SqlDataSourceScriptDatabaseInitializer(dataSource, properties) {
            @Override
            protected void runScripts(List<Resource> resources, boolean continueOnError, String separator, Charset encoding) {
                try {
                    super.runScripts(resources, continueOnError, separator, encoding);
                } catch (DataAccessException e) {
                    LoggerFactory.getLogger(Application.class).error("create tables failed, " + e.getMessage());
                }
            }
        };
    }
}
