CREATE TABLE IF NOT EXISTS roles (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(50) NOT NULL UNIQUE
);

CREATE TABLE IF NOT EXISTS users (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    login VARCHAR(100) NOT NULL UNIQUE,
    email VARCHAR(255),
    active INT NOT NULL DEFAULT 1,
    attempt INT NOT NULL DEFAULT 0,
    pswd_date TIMESTAMP,
    pswd_hash VARCHAR(64),
    linked_card_module VARBINARY(1024),
    linked_card_exponent VARBINARY(1024)
);

CREATE TABLE IF NOT EXISTS user_roles (
    user_id BIGINT NOT NULL REFERENCES users (id) ON DELETE CASCADE,
    role_id BIGINT NOT NULL REFERENCES roles (id),
    PRIMARY KEY (user_id, role_id)
);

CREATE TABLE IF NOT EXISTS settings (
    name VARCHAR(100) PRIMARY KEY,
    val VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS audit_records (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    action VARCHAR(50) NOT NULL,
    user_name VARCHAR(100),
    success BOOLEAN,
    message VARCHAR(8000),
    action_date TIMESTAMP,
    officers VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS certificates (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    serial_number VARCHAR(64) NOT NULL,
    cn VARCHAR(255),
    cert_level INT NOT NULL,
    parent_cert_id BIGINT REFERENCES certificates (id),
    cert_data VARBINARY NOT NULL,
    date_from TIMESTAMP,
    date_to TIMESTAMP,
    private_key VARBINARY
);

CREATE TABLE IF NOT EXISTS cert_requests (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    cn VARCHAR(255),
    key_id VARCHAR(64) NOT NULL,
    request_data VARBINARY NOT NULL,
    private_key VARBINARY
);

CREATE TABLE IF NOT EXISTS crls (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    issuer_cert_id BIGINT NOT NULL REFERENCES certificates (id),
    issuer_name VARCHAR(1000),
    crl_level INT NOT NULL,
    crl_number BIGINT,
    this_update TIMESTAMP,
    next_update TIMESTAMP,
    crl_data VARBINARY NOT NULL
);

CREATE TABLE IF NOT EXISTS crl_entries (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    cert_id BIGINT NOT NULL UNIQUE REFERENCES certificates (id),
    serial_number VARCHAR(64) NOT NULL,
    issuer_cert_id BIGINT,
    revocation_date TIMESTAMP,
    reason VARCHAR(50),
    comment VARCHAR(1000),
    crl_id BIGINT REFERENCES crls (id)
);
