/*
 * Starts the Spring Boot application and registers a QueryDSL JPAQueryFactory bean built on the
 * container's EntityManager, so other beans can inject it for typed JPA queries.
 */
package com.syvono.minjiaoyuan;

import com.querydsl.jpa.impl.JPAQueryFactory;

import javax.persistence.EntityManager;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.data.jpa.repository.config.EnableJpaAuditing;

/**
 * Scanning from com.syvono lets components outside com.syvono.minjiaoyuan be found too.
 */
@EnableJpaAuditing
@SpringBootApplication(scanBasePackages = {"com.syvono"})
public class Boot {

    /**
     * 启动入口
     * @param args
     */
    public static void main(String... args) {
        SpringApplication.run(Boot.class, args);
    }

    @Bean
    public JPAQueryFactory jpaQueryFactory(EntityManager entityManager) {
        return new JPAQueryFactory(entityManager);
    }
}
