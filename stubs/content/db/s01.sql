-- Scenario s01, full version (served by scenario/download/ once purchased). Engine format: scenario.md section 4.
CREATE TABLE file(name TEXT, data BLOB);
CREATE TABLE meta(key TEXT, name TEXT);
INSERT INTO meta VALUES('startindex', 'main.adv');
INSERT INTO file VALUES('bg_park.png', readfile('art/bg_park.png'));
INSERT INTO file VALUES('ch_ren.png', readfile('art/ch_ren.png'));
INSERT INTO file VALUES('ev_s01_01.png', readfile('art/ev_s01_01.png'));
INSERT INTO file VALUES('ml_s01_01.png', readfile('art/ml_s01_01.png'));
INSERT INTO file VALUES('main.adv', '<CHAPTER NO="1">
<WINDOW VISIBLE="TRUE" NAME="" TYPE="1">
<IMG LAYER="0" SRC="bg_park.png">
<IMG LAYER="1" SRC="ch_ren.png" X="XC" Y="YC">
<WINDOW VISIBLE="TRUE" NAME="Ren" TYPE="1">
<KEYWORD KEYWORD="FIRST_NAME">, over here!
Shall we walk around the park?
<SELECT TEXT="Sure">
<WINDOW VISIBLE="TRUE" NAME="Ren" TYPE="1">
Great, let us go.
<END>
<SELECT TEXT="Maybe later">
<WINDOW VISIBLE="TRUE" NAME="Ren" TYPE="1">
Oh... then just a short one.
<END>

<WINDOW VISIBLE="TRUE" NAME="Ren" TYPE="1">
<IMG LAYER="1" SRC="">
<IMG LAYER="0" SRC="ev_s01_01.png">
Look, the sun is setting.
Thank you for today.
<MAIL MAILID="m_s01_01" TITLE="About today" NAME="Ren" TEXT="It was fun.<BR>See you tomorrow!" SRC="ml_s01_01.png">
<WINDOW VISIBLE="TRUE" NAME="" TYPE="1">
To be continued.
<CLEARINFO>
<CHAPTER_END>');
