UPDATE coupons
SET code = 'SAVE15'
WHERE id = 1;
-- gone
DELETE FROM coupons;
