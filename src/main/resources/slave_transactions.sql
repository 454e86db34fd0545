-- Schema of the slave-transaction tracker (transactionlibrary)
CREATE DATABASE IF NOT EXISTS slave_transactions;
CREATE TABLE IF NOT EXISTS slave_transactions.transaction_types (
	id INT NOT NULL AUTO_INCREMENT,
	transaction_type VARCHAR(255) NOT NULL,
	PRIMARY KEY (id)
);
CREATE TABLE IF NOT EXISTS slave_transactions.slave_trackers (
	id INT NOT NULL AUTO_INCREMENT,
	ref_id INT NOT NULL,
	client_id INT NOT NULL,
	org_id INT NOT NULL,
	type_id INT NOT NULL,
	description VARCHAR(255) NULL,
	last_updated_on DATETIME NOT NULL,
	PRIMARY KEY (id),
	KEY org_type (org_id, type_id)
);
