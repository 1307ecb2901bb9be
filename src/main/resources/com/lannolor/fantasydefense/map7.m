# Stage 7: campaign 1, level 7.
# Format: see unnamed.MapLoader.
size 10 18
theme 15
gold 280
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
path 1 18 0 -3 4 0 0 -4 2 0 0 -4
path 10 18 0 -4 -3 0 0 -7
prop 2 11 34
prop 8 8 31
prop 2 16 33
prop 7 16 37
prop 9 10 32
wave 0 4 30
wave 1 4 24
wave 2 4 36
wave 0 5 30
wave 4 2 24
wave 0 6 30
wave 1 7 24
wave 2 6 36
wave 0 8 30
wave 7 1 60
wave 7 1 60
