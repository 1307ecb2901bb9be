# Stage 4: campaign 1, level 4.
# Format: see unnamed.MapLoader.
size 10 18
theme 15
gold 250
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
path 2 18 0 -5 4 0 0 -6
path 10 17 -2 0 0 -6 -1 0 0 -4
prop 0 9 34
prop 9 13 31
prop 4 16 37
prop 3 14 32
prop 9 8 35
wave 0 3 30
wave 1 3 24
wave 2 3 36
wave 0 4 30
wave 1 5 24
wave 2 4 36
wave 0 6 30
wave 7 1 60
