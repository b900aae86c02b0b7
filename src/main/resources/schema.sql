CREATE TABLE IF NOT EXISTS `dropped_files` (
	`id` VARCHAR(36) NOT NULL PRIMARY KEY,
	`name` VARCHAR(255),
	`content_type` VARCHAR(255),
	`downloaded` BOOLEAN NOT NULL,
	`remote_addr` VARCHAR(255)
);
