/*
 * Starts the Spring Boot application, whose component scan begins at this package.
 */
package com.ai.bmg;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

/**
 * 启动类
 */
@SpringBootApplication
public class BmgApplication {
    public static void main(String[] args) {
        SpringApplication.run(BmgApplication.class, args);
    }
}
