[background #000000]
[def:default #FFFFFF]
[def:error #FF4444]
[def:success #44EE44]
