# Stage 5: campaign 1, level 5.
# Format: see unnamed.MapLoader.
size 10 18
theme 15
gold 260
keep 3 7
midrow 9
row ##########
row ##########
row ##########
row ##########
row ##########
row ##########
row ##########
row ..........
row ..........
row ..........
row ..........
row ..........
row ..........
row ..........
row ..........
row ..........
row ..........
row ..........
path 6 18 0 -2 -4 0 0 -3 7 0 0 -3 -2 0 0 -3
prop 9 16 30
prop 0 9 34
prop 3 10 36
prop 0 17 38
prop 9 14 39
prop 4 13 32
wave 0 4 30
wave 1 4 24
wave 2 4 36
wave 0 5 30
wave 0 6 30
wave 1 6 24
wave 2 6 36
wave 0 7 30
wave 7 1 60
wave 7 1 60
