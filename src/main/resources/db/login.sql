-- Views read by the container's FORM log-in (Jetty DataSourceLoginService, WEB-INF/jetty-web.xml).
-- The log-in page submits the MD5 hex of the typed password; the service compares it verbatim with
-- EIP_USER.PASSWORD. Disabled accounts are not listed. Every listed user holds the one role eipUser
-- that web.xml requires for the portal pages; the service reads an integer user key and joins it to
-- the roles, so all users share key 1 of that role.

CREATE VIEW FWCORE.V_LOGIN_USER AS
SELECT 1 AS USER_KEY, LOGIN_ID, PASSWORD FROM FWCORE.EIP_USER WHERE IS_DISABLED = 'N';

CREATE VIEW FWCORE.V_LOGIN_ROLE AS
SELECT 1 AS ROLE_KEY, 'eipUser' AS ROLE_NAME FROM DUAL;

CREATE VIEW FWCORE.V_LOGIN_USER_ROLE AS
SELECT 1 AS USER_KEY, 1 AS ROLE_KEY FROM DUAL;
