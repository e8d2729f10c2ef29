MERGE INTO settings t
USING (VALUES ('CA_LEVEL', '1'),
              ('OFFICERS_REQUIRED', '2'),
              ('HSM_ADDRESS', '127.0.0.1'),
              ('HSM_PORT', '1500'),
              ('LMK_ID', '0'),
              ('CRL_DISTR_POINT_PATH', 'http://localhost:8080/crl/'),
              ('EXPIRE_WARNING_CERT', '30'),
              ('EXPIRE_WARNING_CRL', '7'),
              ('LOG_CIPHER_KEY', 'zHPoWFqx2PYgCCVkibzoCQ==')) s (name, val)
ON t.name = s.name
WHEN NOT MATCHED THEN INSERT (name, val) VALUES (s.name, s.val);

MERGE INTO roles t
USING (VALUES ('admin'), ('officer')) s (name)
ON t.name = s.name
WHEN NOT MATCHED THEN INSERT (name) VALUES (s.name);

-- admin, initial password admin12345 (SHA-256)
INSERT INTO users (login, active, attempt, pswd_date, pswd_hash)
SELECT 'admin', 1, 0, CURRENT_TIMESTAMP, '41e5653fc7aeb894026d6bb7b2db7f65902b454945fa8fd65a6327047b5277fb'
WHERE NOT EXISTS (SELECT 1 FROM users WHERE login = 'admin');

INSERT INTO user_roles (user_id, role_id)
SELECT u.id, r.id FROM users u, roles r
WHERE u.login = 'admin' AND r.name = 'admin'
AND NOT EXISTS (SELECT 1 FROM user_roles ur WHERE ur.user_id = u.id);
