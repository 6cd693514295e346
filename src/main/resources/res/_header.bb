[background #102040]
[def:default #FFFFFF]
[def:error #FF4444]
[def:success #44EE44]
