# Stage 14: campaign 2, level 7.
# Format: see unnamed.MapLoader.
size 11 18
theme 16
gold 340
keep 3 7
midrow 9
row ###########
row ###########
row ###########
row ###########
row ###########
row ###########
row ###########
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
row ...........
path 1 17 2 0 0 -3 4 0 0 -7
path 11 18 0 -2 -2 0 0 -5 -2 0 0 -4
path 5 18 0 -2 2 0 0 -9
prop 0 10 50
prop 10 9 51
prop 3 10 57
prop 9 12 54
prop 1 14 55
wave 0 4 30
wave 1 4 24
wave 3 4 36
wave 4 2 24
wave 0 6 30
wave 6 2 30
wave 0 7 30
wave 1 7 24
wave 3 7 36
wave 4 4 24
wave 8 1 60
wave 8 1 60
