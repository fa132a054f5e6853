-- Tables every part reaches. Each part's file adds its own tables, and the columns it needs
-- to these, with "if not exists".

-- HCR: one row per observation or event VOEvent
create table if not exists voevents (
  "eventKey" serial primary key,
  "eventId" text,
  "receiptTime" timestamp
);

-- HER: one row per event revision
create table if not exists voevents_general (
  event_id serial primary key,
  kb_archivdate timestamp
);
